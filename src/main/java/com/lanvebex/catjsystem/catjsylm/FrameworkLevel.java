package com.lanvebex.catjsystem.catjsylm;

/**
 * A framework at the level a product uses it.
 */
public class FrameworkLevel {

    protected Framework framework;
    protected int level;

    /**
     * Constructor.
     *@param framework the framework
     *@param level the level of the framework
     */
    protected FrameworkLevel(Framework framework, int level)
    {
	this.framework = framework;
	this.level = level;
    }

    /**
     * Authorizes the framework at this level for a product.
     */
    protected void authorize(CATLMProduct product) throws CATLMException
    {
	framework.authorize(product, level);
    }

    public String toString()
    {
	return framework + ":" + level;
    }
}
