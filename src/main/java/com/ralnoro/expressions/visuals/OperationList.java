package com.ralnoro.expressions.visuals;


public class OperationList implements OperationListInterface {
}
