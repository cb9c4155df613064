package com.lorvinia.pulse.filter;

/**
 * The context of a FilterPipe, made and handed out by the native side.
 */
public class FilterContext {
}
