package com.ralnoro.expressions.visuals;


public interface OperationListInterface {
}
