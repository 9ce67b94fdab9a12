package com.jalsator.runtime;

/**
 * Process service slot 1; runs in a process of its own (see the manifest).
 */
public class OMProcessService1 extends OMProcessService {
}
