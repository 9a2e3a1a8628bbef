package com.ralnoro.prompts.datatypes.values;

public class StringValue {
}
