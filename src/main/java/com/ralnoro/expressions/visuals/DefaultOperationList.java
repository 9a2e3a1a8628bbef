package com.ralnoro.expressions.visuals;


public class DefaultOperationList extends OperationList {
}
