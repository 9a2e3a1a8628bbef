package com.ralnoro.prompts.datatypes.values;

public class ValueUtil {
}
