package com.jalsator.runtime;

/**
 * Process service slot 2; runs in a process of its own (see the manifest).
 */
public class OMProcessService2 extends OMProcessService {
}
