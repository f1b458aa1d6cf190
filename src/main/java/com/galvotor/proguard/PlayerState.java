/*
 * Media player lifecycle states, from IDLE through playback to ERROR.
 */
package com.galvotor.proguard;

public enum PlayerState
{
    IDLE,  PREPARING,  PREPARED,  STARTED,  PAUSED,  BUFFERING,  PLAYBACK_COMPLETED,  ERROR;

    private PlayerState() {}

}
