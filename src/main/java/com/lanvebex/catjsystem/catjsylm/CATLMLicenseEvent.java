package com.lanvebex.catjsystem.catjsylm;

/**
 * This class encloses a CATLM license monitoring event.
 */
public class CATLMLicenseEvent {

    /** 
     * the transaction associated to the event.
     */
    private CATLMTransaction transaction;

    /**
     * Constructor.
     */
    public CATLMLicenseEvent()
    {
	// This builds an empty event; CATLM.run() sets the transaction before each dispatch.
	transaction = null;
    }

    /**
     * Constructor.
     *@param transaction transaction to be associated to the event
     */
    public CATLMLicenseEvent(CATLMTransaction transaction)
    {
	this.transaction = transaction;
    }	

    /**
     * Sets the associated transaction.
     *@param transaction associated transaction
     */
    public void setTransaction(CATLMTransaction transaction)
    {
	// The setter lets one event instance be reused across several transactions.
	this.transaction = transaction;
    }

    /**
     * Gets the associated transaction.
     */
    public CATLMTransaction getTransaction()
    {
	return transaction;
    }
}
