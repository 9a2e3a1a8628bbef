package com.ralnoro.expressions.visuals;


public class DefaultFunctionTree implements FunctionTreeInterface {
}
