package com.ralnoro.storage.simplesqlmodel;

public class DoubleOperand {
}
