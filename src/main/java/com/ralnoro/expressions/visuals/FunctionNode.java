package com.ralnoro.expressions.visuals;


public class FunctionNode {
}
