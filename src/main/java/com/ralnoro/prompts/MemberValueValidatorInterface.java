package com.ralnoro.prompts;

public interface MemberValueValidatorInterface {
}
