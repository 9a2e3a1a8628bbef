package com.ralnoro.prompts.valueprovider.dynamic.workspace;

public class DataSourceColumnWithFormat {
}
