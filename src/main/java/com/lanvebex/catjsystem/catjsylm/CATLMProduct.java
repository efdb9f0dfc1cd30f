package com.lanvebex.catjsystem.catjsylm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class models a CATLM product.
 */
public class CATLMProduct extends Component {

    /**
     * Internal LM id.
     */
    protected int id;

    /**
     * Description.
     */
    protected String description;

    /**
     * Is this product monitored by the license manager ?
     */
    protected boolean isLicensed;

    /**
     * Visible
     */
    private boolean isVisible;

    /**
     * Prerequire list.
     */
    private Vector prerequires;

    /**
     * Authorize list.
     */
    private Vector authorizes;	

    /**
     * Framework list.
     */
    private Vector frameworks;

    /**
     * Options list.
     */
    private Vector options;
	
    /**
     * Workbenches list.
     */
    private Vector workbenches;
	
    /**
     * Constructor.
     *@param name product name
     *@param description product description
     *@param id internal lm id for this product
     *@param  isLicensed is this product monitored ?
     *@param  isVisible is this product active ?
     */
    protected CATLMProduct(String name, String description, int id,
			   boolean isLicensed, boolean isVisible)
    {
	// super(name) also creates the single authorizedBy list.
	super(name);
			
	// Unique id for this product
	this.id = id;		
	this.description = description;	
	this.isLicensed = isLicensed;
	this.isVisible = isVisible;
	prerequires = new Vector();
	authorizes = new Vector();
	frameworks = new Vector();
	options = new Vector();
	workbenches = new Vector();
    }
	
    /**
     * Returns the prefix associated to this type.
     */
    protected String getPrefix()
    {
	return "P:";
    }

    /**
     * Returns the type name.
     */
    protected String getTypeName()
    {
	return "Product";
    }

    /**
     * Returns the product name.
     */
    public String getName()
    {
	return super.getName();
    }
	
    /**
     * Returns the product id.
     */
    public int getID()
    {
	return id;
    }
	
    /**
     * Get the description.
     *@return description product description
     */
    public String getDescription()
    {
	return description;
    }

    /**
     * Is the product visible (active) ?
     */
    public boolean isVisible()
    {
	return isVisible;
    }
	
    /**
     * Is the product licensed ?
     */
    public boolean isLicensed()
    {
	return isLicensed;
    }

    /**
     * Set the product prerequires.
     */
    protected void setPrerequires(Component products[])
    {
	int i;
		
	// Unlike setAuthorizes, this keeps null entries.
	for (i = 0; i < products.length; i++)
	    prerequires.addElement(products[i]);
    }
	
    /**
     * Set the products authorized by this product.
     */
    protected void setAuthorizes(Component products[])
    {
	int i;

	// Null entries are dropped here.
	for (i = 0; i < products.length; i++)
	    if (null != products[i])
		authorizes.addElement(products[i]);
    }
	
    /**
     * Set the product required framework.
     */
    protected void setFrameworks(Framework fr[],int[] l) throws CATLMException
    {
	int i;

	// l must be at least as long as fr, because each framework takes the level at the same index,
	// for example fr[2] with l[2].
	for (i = 0; i < fr.length; i++)
	{			
	    frameworks.addElement(new FrameworkLevel (fr[i],l[i]));
	}
    }
	
    /**
     * Set the product's authorized options.
     */
    protected void setOptions(Component products[])
    {
	int i;

	for (i = 0; i < products.length; i++)
	    options.addElement(products[i]);
    }
	
    /**
     * Set the product's workbenches allowed.
     */
    protected void setWorkbenches(Component products[])
    {
	int i;
		
	for (i = 0; i < products.length; i++)
	    workbenches.addElement(products[i]);
    }
	
    public void dump()
    {
	super.dump();

	System.out.println("  Description: " + description);
	dumpSet("  Prerequires:", prerequires);
	dumpSet("   Authorizes:", authorizes);
	dumpSet("   Frameworks:", frameworks);
	dumpSet("      Options:", options);
	dumpSet("  Workbenches:", workbenches);
    }
	
    /**
     * Set the product authorization.
     */
    protected void authorizeBy(CATLMProduct product) throws CATLMException
    {
	// This containment test ends the recursion: a product already recorded is not propagated
	// again, so cycles in authorizes lists terminate.
	if (!authorizedBy[0].contains(product)) {
			
	    authorizedBy[0].addElement(product);
			
			
	    Enumeration e = authorizes.elements();		
			
	    // Propagating authorization
	    while (e.hasMoreElements())	{

		// Entries here must be CATLMProduct; any other Component subtype passed to setAuthorizes
		// throws ClassCastException at this cast.
		CATLMProduct productAuthorize = (CATLMProduct) e.nextElement();
				
		if (null != productAuthorize)	
		    productAuthorize.authorizeBy(product);				
	    }

	    e = options.elements();		
			
	    while (e.hasMoreElements()) {

		Component componentAuthorize = (Component) e.nextElement();
				
		// Options, workbenches and frameworks are authorized directly, without further
		// propagation.
		componentAuthorize.authorize(product);
	    }
			
	    e = workbenches.elements();		

	    while (e.hasMoreElements()) {

		Component componentAuthorize = (Component) e.nextElement();
		componentAuthorize.authorize(product);
	    }
			
	    e = frameworks.elements();						
	    while (e.hasMoreElements())	{

		FrameworkLevel frameworkAuthorize = (FrameworkLevel) e.nextElement();					
		// frameworks holds FrameworkLevel wrappers, not Framework objects.
		frameworkAuthorize.authorize(product);
	    }
			
	}
    }
}
