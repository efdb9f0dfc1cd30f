package com.lanvebex.catjsystem.catjsylm;

/**
 * Builds the link to the licence system.
 */
public class InternalLMFactory
{
    /**
     * Get the internal licence manager.
     *@param type the licence system type (1, the licence server, is the only one)
     *@param checkPeriod the check period in seconds
     *@param traceOn set to true to have trace in the console
     */
    static public InternalLM getLM(int type, int checkPeriod, boolean traceOn)
    {
	return new LicenseServerLM();
    }
}
