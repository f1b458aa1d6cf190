package com.galvotor.proguard;

public interface EmptyListener {

}
