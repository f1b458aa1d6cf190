package com.galvotor.proguard;

/**
 * What a user writes in the rating feedback dialog.
 */
public class RaterFeedback {
    public String name;
    public String content;
    public String email;
    /**
     * All fields are public and unset until filled; the strings may stay null.
     */
    public float starNum;
}
