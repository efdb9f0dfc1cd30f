package com.lanvebex.catjsystem.catjsylm;

/**
 * The link to the licence system.
 */
public interface InternalLM
{
    /**
     * Start the licence system.
     */
    public void init() throws CATLMException;

    /**
     * Get the ids of the products the licence system holds licences for.
     */
    public int[] getLicenseArray() throws CATLMException;

    /**
     * Request the license of a product.
     *@param productID the product id
     *@return the license handle
     */
    public int request(int productID) throws CATLMException;

    /**
     * Check a license.
     *@param handle the license handle
     */
    public void check(int handle) throws CATLMException;

    /**
     * Release a license.
     *@param handle the license handle
     */
    public void release(int handle) throws CATLMException;
}
