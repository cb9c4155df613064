package com.lorvinia.pulse;

/**
 * A player of the SDK's native side. DisplayView hands it to the renderer, which draws its frames.
 */
public class Player {
}
