package com.lanvebex.catjsystem.catjsylm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles license management for a application.
 */
public class CATLM extends Thread implements LicenseManager, Runnable
{
    /* Product handling options for dump */
    public static final int DUMP_PRODUCTS = 0x01;
    /**
     * Flags are single bits so they can be OR-ed together; DUMP_ALL (0x0f) sets all four.
     */
    public static final int DUMP_FRAMEWORKS = 0x02;
    public static final int DUMP_OPTIONS = 0x04;
    public static final int DUMP_WORKBENCHES = 0x08;
    public static final int DUMP_ALL = 0x0f;
    
    /**
     * Unit is seconds: timeouts compare it to second timestamps, and run() sleeps 1000 times this
     * value in milliseconds, which gives 1000 seconds per cycle.
     */
    private final int CHECK_PERIOD = 1000;
    private Thread checkingThread;
    private boolean running;

    /**
     * trace flag (set to true to print messages while running)
     */
    private boolean traceOn = true;

    /**
     * Component DB
     */
    private ComponentDB cdb;

    /**
     * the internal Licence Manager.
     */ 
    private InternalLM lm;

    /**
     * the production transactions.
     */ 
    private Hashtable transactions;

    /**
     * the check iteration count.
     */ 
    private int iterationCount;

    /**
     * the licensing manager class.
     */
    private Class lmClass;

    /**
     * the list of listener for async license check.
     */ 
    private Vector listeners;

    /** Just once */
    static private boolean inited = false;
    /**
     * These hold the single shared instance that Make() and the public constructor hand out.
     */
    static private boolean catlmMade = false;
    static private CATLM _catlm = null;

    /**
     * Constructor.
     * CATLM is built only through the Make() method not through this one whose scope is private. 
     *@param configName the configuration Component DB.
     *@param traceOn set to true to have trace in the console.
     */
    private CATLM (String configName, boolean traceOn)
    {
	// The private constructor leaves _catlm and catlmMade to Make(), which sets them under its
	// class lock.
	this.traceOn = traceOn;
		
	/* tansaction storage */
	transactions = new Hashtable();

	/* parse the configuration file */
	cdb = new ComponentDB(configName, this.traceOn);
		
	/* init the license manager */
	lm = InternalLMFactory.getLM(1, CHECK_PERIOD, this.traceOn);
		
	/* start the production tracking */
	checkingThread = new Thread(this);
	// The checking thread is created here, but only the first request() starts it.
	running = false;

	/* listeners for asynchronous checks */
	listeners = new Vector();
    }

    /**
     * Constructor.
     *@param configName the configuration Component DB.
     */
    public CATLM (String configName)
    {
	this.traceOn = true;
		
	/* tansaction storage */
	transactions = new Hashtable();

	/* parse the configuration file */
	cdb = new ComponentDB(configName, this.traceOn);
		
	/* init the license manager */
	lm = InternalLMFactory.getLM(1, CHECK_PERIOD,
	    this.traceOn);
		
	/* start the production tracking */
	checkingThread = new Thread(this);
	running = false;

	/* listeners for asynchronous checks */
	listeners = new Vector();

	// The public constructor registers itself as the shared instance, so a later Make() returns
	// this object instead of building a new one.
	_catlm = this;
 	catlmMade = true;
   }

    /**
     * Build a CATLM object.
     * This is the factory that should be used.
     *
     *@param configName the configuration Component DB.
     */
    synchronized static public CATLM Make(String configName)
    {
	// Only the first call builds the instance, so configName is ignored on later calls.
	if (catlmMade == false)
	{
	    catlmMade = true;
	    _catlm = new CATLM(configName,true);
	}
	return _catlm;
    }

    /**
     * Initialize the internal data structures.
     */
    synchronized public void initialize() throws CATLMException
    {
	// inited is static, so only the first initialize() across all instances runs lm.init() and
	// loads the license array into the CDB.
	if (inited == false)
	{
	    // The flag is set before the calls below, so if they throw, later calls do not run them
	    // again.
	    inited = true;

	    /* Force the piracy start */
	    lm.init();
	    
	    /* Get the list of product from the LM */
	    int[] licenseArray = lm.getLicenseArray();
	    
	    /* init the CDB */
	    cdb.init(licenseArray);
	}
    }    

    /**
     * Get heartbeat duration in seconds.
     */
    public int getHeartbeat()
    {
	return CHECK_PERIOD;
    }    

    /**
     * Register an asynchronous listener.
     *@param listener a CATLMLicenseListener.
     */
    public void addLicenseListener(CATLMLicenseListener listener)
    {
	listeners.addElement(listener);
    }

    /**
     * Remove an asynchronous listener.
     *@param listener a CATLMLicenseListener.
     */
    public void removeLicenseListener(CATLMLicenseListener listener)
    {
	listeners.removeElement(listener);
    }

    /**
     * Dump the content of the Component DataBase (flags: see DUMP_xxx).
     */
    public void dump(int flags)
    {
	cdb.dump(flags);
    }

    /**
     * Get the array of all licensed product.
     */
    public CATLMProduct[] getProductArray()
    {
	return cdb.getProductArray();
    }

    /**
     * Releases the outstanding licenses when the object is finalized.
     */
    public void finalize()
    {
	/* stop the thread if needed */
	running = false;
	// The interrupt wakes the checking thread from its long sleep, so it sees running as false and
	// leaves its loop.
	checkingThread.interrupt();
	
	// A failed release is traced and skipped so the remaining licenses are still released.
	if (transactions.size() > 0) {
	    Enumeration e = transactions.elements();
	    
	    while (e.hasMoreElements()) {
		CATLMTransaction transaction = (CATLMTransaction) e.nextElement();
		
		try {
		    traceln("Releasing " + transaction.id);
		    lm.release(transaction.id);
		} catch (Exception error) {
		    traceln("Failed to release " + transaction.id);
		}
	    }
	}
    }

    public void run()
    {
	traceln("Started checking " + getTimestamp());
	this.setDaemon(true);
	// failed is filled while the transactions lock is held and drained after it is dropped, so
	// listeners are never called under that lock.
	Vector failed = new Vector();

	while (running)
	{
	    traceln("Checking " + getTimestamp());

	    /* start checking transactions */
	    synchronized (transactions) {

		if (transactions.size() > 0) {
		    // Whole seconds since the epoch cast to int, the same form as
		    // CATLMTransaction.timestamp.
		    int now = (int) getTimestamp();
		    Enumeration e = transactions.elements();
		    
		    while (e.hasMoreElements()) {
			CATLMTransaction transaction = (CATLMTransaction) e.nextElement();
			
			/* manually checked transaction not checked in time: release it */
			if (transaction.manualCheck && (now - transaction.timestamp) > CHECK_PERIOD)
			{
			    // A manual transaction stamped over CHECK_PERIOD seconds ago is released and
			    // reported as failed; for example, stamped at 1000 and now 2001.
			    failed.addElement(transaction);
			    try
			    {
				traceln("Transaction " + transaction.number + " timedout");
				lm.release(transaction.id);
			    } catch (CATLMException error) {}
			    // A released transaction skips lm.check.
			    continue;
			}
			
			/* check transaction */
			try {
			    traceln("Checking " + transaction.number);
			    // Transactions that are not timed out get lm.check each cycle; a failure queues
			    // them for reporting and removal.
			    lm.check(transaction.id);
			} catch (CATLMException error) {
			    traceln("Failed to check " + transaction.number);
			    failed.addElement(transaction);
			}
		    }
		}
	    }

	    /* report failure */
	    if (failed.size() > 0) {

		/* event init */
		CATLMLicenseEvent event = new CATLMLicenseEvent();
		
		int i = 0;

		/* parse the failed transaction list */
		while (i < failed.size())
		{
		    CATLMTransaction transaction = (CATLMTransaction) failed.elementAt(i);
		    // One event object is reused, so a listener that keeps it will later see other
		    // transactions in it.
		    event.setTransaction(transaction);
		    
		    /* send an event to all registered listeners */
		    for (int j = 0; j < listeners.size(); j++) {
			((CATLMLicenseListener) listeners.elementAt(j)).checkFailed(event);
		    }
		    
		    /* send an event to transaction specific listener */
		    if (transaction.listener != null)
			transaction.listener.checkFailed(event);
		    
		    /* remove transaction from the list */
		    synchronized (transactions) {
			// This only removes the transaction from the table; timed-out ones were already
			// released above.
			transactions.remove(transaction);
		    }
		    i++;
		}
		
		/* clear the list */
		failed.setSize(0);
	    }

	    /* sleep */
	    try {
		// This is 1000 * 1000 ms, about 1000 seconds between checks; an interrupt from release or
		// finalize cuts the sleep short.
		this.sleep(1000 * CHECK_PERIOD);
	    } catch (Exception e) { traceln("sleep interrupted"); }
	}
	traceln("Stop checking " + getTimestamp());
    }

    /**
     * Open a transaction context.
     */
    public CATLMContext openContext()
    { 
	// A context holds no link back to this manager.
	return CATLMContext.Make();
    }

    /**
     * Close a transaction context.
     */
    public void closeContext(CATLMContext context) throws CATLMException
    {
	release(context);
    }

    /**
     * Request a product license.
     *@param   productName name of the product
     *@return the associated license chit
     *@exception CATLMException  thrown if the product is not found
     */
    protected CATLMTransaction request(CATLMContext context, String productName)
	throws CATLMException
    {
	// Uses automatic checking and no per-transaction listener.
	return request(context, productName, false, null);
    }

    /**
     * Request a product license.
     *@param   productName  the name of the product.
     *@param   manualCheck  set to true if the caller checks this transaction itself
     *@return the associated license chit
     *@exception CATLMException  thrown if the product is not found
     */
    public CATLMTransaction request(CATLMContext context, String productName, boolean
				    manualCheck, CATLMLicenseListener listener)
	throws CATLMException
    {
	traceln("Requesting " + productName);

	/* retrieve the product */
	CATLMProduct product = cdb.getProduct(productName);
	// Throws before any license is taken from the LM.
	if (null == product)
	    throw new CATLMException ("No such product " + productName);
	
	/* get the license */
	int LMPointer = lm.request(product.getID());
	// The LM handle is kept as transaction.id and used for every later check and release.
	CATLMTransaction transaction = new CATLMTransaction(product,
							    LMPointer,
							    manualCheck,
							    listener);

	/* add the transaction to the context */
	context.addTransaction(transaction);
	
	/* save the transaction */
	synchronized (transactions) {
	    // The transaction is both key and value, so lookups need the same object.
	    transactions.put(transaction, transaction);
	}
	
	 /* start monitoring the transactions if needed */
	if (!running) {
	    // The first request starts the periodic checking.
	    running = true;
	    traceln("Start checking");
	    checkingThread.start();
	}
	
	return transaction;
    }
	
    /**
     * Check a license transaction.
     *@param  transaction  the transaction to check
     *@exception CATLMException  thrown if an error occurs
     */
    protected void check(CATLMTransaction transaction)
	throws CATLMException
    {
	synchronized (transactions) {
	    if (transactions.get(transaction) != null) {
		// Refreshing the timestamp keeps a manual transaction from timing out in run().
		transaction.setTimestamp();	
	    } else {
		throw new CATLMException("No such transaction " + transaction);
	    } 	
	}
    }
	
    /**
     * check all transactions in the context.
     *@param   context  the transaction context
     *@exception CATLMException  thrown if an error occurs
     */
    public void check(CATLMContext context)
	throws CATLMException
    {
	// Refreshes every transaction in the context without looking it up in the table.
	int tcount = context.getTransactionCount();
	
	for (int i = 0; i < tcount; i++) {
	    context.getTransaction(i).setTimestamp();	
	}
    }

    /**
     * Release a product (client access).
     */
    public void release(CATLMContext context, CATLMTransaction transaction)
	throws CATLMException
    {
	// Both checks run before anything is released, so a failure leaves the table and the context
	// untouched.
	if (transactions.get(transaction) == null)
	    throw new CATLMException("No such transaction " + transaction);

	if (context.findTransaction(transaction) == false)
	    throw new CATLMException("Transaction " + transaction + " not part of context");

	release(transaction);
	context.removeTransaction(transaction);
    }

    /**
     * Release a product (client access).
     */
    synchronized public void release(CATLMContext context) throws CATLMException
    {	
	// Walks backwards because each pass removes the entry at index i from the context.
	for (int i = context.getTransactionCount()-1; i >= 0; i--) {
	    CATLMTransaction transaction = context.getTransaction(i);
	    
	    // If this throws, the transactions at lower indices stay in the context and are not
	    // released.
	    release(transaction);
	    context.removeTransaction(transaction);
	}
    }

    /**
     * Release a transaction.
     *@param  transaction  the transaction to release
     *@exception CATLMException  thrown if an error occurs
     */
    synchronized private void release(CATLMTransaction transaction)
	throws CATLMException
    {
	/* check for existence */
	if (transactions.contains(transaction)) {
	    
	    /* null the license */
	    lm.release(transaction.id);
	    
	    /* remove the transaction */
	    transactions.remove(transaction);		

	    /* stop the production tracking task */
	    if (transactions.size() == 0) {
		// When the last transaction goes, the checking loop is stopped and woken from its sleep.
		running = false;
		checkingThread.interrupt();
	    }
	    
 	    return;		
	}
	// Reached only when the transaction is not a value in the table.
	throw new CATLMException("Transaction " + transaction + " not found");			
    }

    /**
     * Is the product authorized for the client ?
     */
    public boolean isProductAuthorized(CATLMContext context, String productName)
    {
	// When the product under this fixed name exists and a non-empty context authorizes it, any
	// product is allowed.
	CATLMProduct D = cdb.getProduct("InternalDS.prd");
		
	if (null != D) {
			
	    if ((0 != context.getTransactionCount()) && (D.isAuthorizedBy(context))) {
		return true;
	    }
	}
		
	CATLMProduct product = cdb.getProduct(productName);
	if ((product != null) && (context.getTransactionCount() != 0))
	    return product.isAuthorizedBy(context);
	else
	    return false;
    }
	
    /**
     * Is the framework authorized for the client ?
     */
    public boolean isFrameworkAuthorized(CATLMContext context, String frameworkName,int option) {

	// Same override as in isProductAuthorized.
	CATLMProduct D = cdb.getProduct("InternalDS.prd");
		
	if (null != D) {
			
	    if ((0 != context.getTransactionCount()) && (D.isAuthorizedBy(context))) {
		return true;
	    }
	}
		
	Framework framework = cdb.getFramework(frameworkName);
	if ((framework != null) && (context.getTransactionCount() != 0))
	    return framework.isAuthorizedBy(context,option);
	else
	    return false;
    }

    /**
     * Is the option authorized for the client ?
     */
    public boolean isOptionAuthorized(CATLMContext context, String optionName)
    {
	// Same override as in isProductAuthorized.
	CATLMProduct D = cdb.getProduct("InternalDS.prd");		
	if (null != D) {			
	    if ((0 != context.getTransactionCount()) && (D.isAuthorizedBy(context))) {
		return true;
	    }
	}
		
	Option option = cdb.getOption(optionName);
	if ((option != null) && (context.getTransactionCount() != 0))
	    return option.isAuthorizedBy(context);
	else
	    return false;
    }
	
    /**
     * Is the workbench authorized for the client ?
     */
    public boolean isWorkbenchAllowed(CATLMContext context, String workbenchName) {

	// Same override as in isProductAuthorized.
	CATLMProduct D = cdb.getProduct("InternalDS.prd");
		
	if (null != D) {
			
	    if ((0 != context.getTransactionCount()) && (D.isAuthorizedBy(context))) {
			return true;
	    }
	}		
	// Workbench names are looked up among products.
	CATLMProduct product = cdb.getProduct(workbenchName);
	if ((product != null) && (context.getTransactionCount() != 0))
	    return product.isAuthorizedBy(context);
	else
	    return false;
    }

    /**
     * Trace message.
     */
    static protected void traceln(String message)
    {
	System.out.println(message);
    }

    /* Return current time in seconds */
    private long getTimestamp()
    {
	// Whole seconds since the epoch.
	return java.lang.System.currentTimeMillis() / 1000;
    }
}
