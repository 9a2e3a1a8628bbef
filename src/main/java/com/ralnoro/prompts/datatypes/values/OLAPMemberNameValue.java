package com.ralnoro.prompts.datatypes.values;

public class OLAPMemberNameValue {
}
