package com.lanvebex.catjsystem.catjsylm;

import java.util.Vector;

/**
 * A context is the support of all client transactions on the CATLM.
 *
 * This is the only way to associate a client with a set of license.
 * We do not store client pointer refs.
 */
public final class CATLMContext {

    /**
     * Ids come from a static counter, which is incremented inside the class-synchronized Make().
     */
    private static int counter = 0;
    protected int id;
    protected Vector transactions;

    /**
     * The constructor is private, so contexts are built only through Make().
     */
    private CATLMContext()
    {
	id = counter++;

	transactions = new Vector();
    }

    public int getTransactionCount()
    {
        return transactions.size();
    }

    public CATLMTransaction getTransaction(int i)
    {
        return (CATLMTransaction) transactions.elementAt(i);
    }

    public int getID() { return id;}

    synchronized static protected CATLMContext Make()
    {
	return new CATLMContext();
    }

    protected void addTransaction(CATLMTransaction transaction)
    {
	transactions.addElement(transaction);
    }

    protected boolean findTransaction(CATLMTransaction transaction)
    {
	return transactions.contains(transaction);
    }

    protected CATLMTransaction removeTransaction(CATLMTransaction transaction)
    {
	// Returns null when the transaction is not in this context; only the first equal entry is
	// removed.
	if (transactions.removeElement(transaction)) {
	    return transaction;
        } else {
	    return null;
        }
    }
}
