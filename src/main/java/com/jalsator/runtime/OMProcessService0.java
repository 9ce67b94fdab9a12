package com.jalsator.runtime;

/**
 * Process service slot 0; runs in a process of its own (see the manifest).
 */
public class OMProcessService0 extends OMProcessService {
}
