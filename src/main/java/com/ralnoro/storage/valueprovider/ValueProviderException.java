package com.ralnoro.storage.valueprovider;

public class ValueProviderException extends Exception {
}
