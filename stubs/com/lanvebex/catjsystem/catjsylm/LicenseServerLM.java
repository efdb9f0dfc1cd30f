package com.lanvebex.catjsystem.catjsylm;

/**
 * Stand-in for the licence server, which can't be had here.
 * It refuses every licence: it holds no product, and every request and check throws.
 */
public class LicenseServerLM implements InternalLM
{
    public void init() throws CATLMException
    {
    }

    public int[] getLicenseArray() throws CATLMException
    {
	return new int[0];
    }

    public int request(int productID) throws CATLMException
    {
	throw new CATLMException("License refused for product " + productID);
    }

    public void check(int handle) throws CATLMException
    {
	throw new CATLMException("License " + handle + " refused");
    }

    public void release(int handle) throws CATLMException
    {
    }
}
