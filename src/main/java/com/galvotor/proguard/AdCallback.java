package com.galvotor.proguard;

public interface AdCallback {}
