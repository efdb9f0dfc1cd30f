package com.lanvebex.catjsystem.catjsylm;

/**
 * This class represents a CATLM license transaction.
 */
public class CATLMTransaction {

    /**
     * Debug counter.
     */
    private static int counter = 0;

    /**
     * Internal counter.
     */ 
    protected int number;

    /**
     * Internal ID.
     */ 
    protected int id;

    /**
     * Last checking date.
     */ 
    protected int timestamp;

    /**
     * Associated Listener.
     */ 
    protected CATLMLicenseListener listener;

    /**
     * The licensed product.
     */ 
    protected CATLMProduct product;

    /**
     * Do we need manual check ?
     */ 
    protected boolean manualCheck;


    /**
     * Constructor.
     */
    protected CATLMTransaction(CATLMProduct product, int id,
			       boolean manualCheck, CATLMLicenseListener listener)
    {
	// Pre-increment, so numbers start at 1; they appear only in traces and toString.
	number = ++counter;
	this.product = product;
	this.id = id;
	this.manualCheck = manualCheck;
	this.listener = listener;

	// Starts the manual-check timeout clock at creation.
	timestamp = setTimestamp();
    }

    /**
     * set timestamp to current time.
     */
    protected int setTimestamp()
    {
	// Seconds since the epoch truncated to int, matching the value CATLM.run() compares against.
	timestamp = (int) (java.lang.System.currentTimeMillis() / 1000);
	return timestamp;
    }

    /**
     * Get the product associated to the transaction.
     */
    public CATLMProduct getProduct()
    {
	return product;
    }

    public String toString()
    {
	// Shows the trace number followed by the LM handle.
	return "<Transaction " + number + "/" + id + ">";
    }
}
