package com.ralnoro.storage.valueprovider.olap;

public class MemberValueProvider {
}
