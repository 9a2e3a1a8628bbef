package com.ralnoro.storage.simplesqlmodel;

public interface OperandInterface {
}
