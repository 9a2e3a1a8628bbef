package com.ralnoro.storage.valueprovider;

public class OLAPSearchCriteria {
}
