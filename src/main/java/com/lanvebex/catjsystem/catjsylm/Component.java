package com.lanvebex.catjsystem.catjsylm;

import java.util.Vector;

/**
 * This class is the base class used to model the catlm components.
 */
public class Component {

    /** Component name */
    protected String name;

    /**
     * Authorize list, one or several products can authorize this option.
     */				
    protected Vector[] authorizedBy;
    
    /**
     * This constructor leaves name and authorizedBy null, so dump() and isAuthorizedBy() depend on
     * a subclass to set them.
     */
    protected Component()
    {
    }
	
    /**
     * Constructor.
     */
    protected Component(String name)
    {
	this.name = name;
	// One slot only; dump() prints numbered sets when the array has more.
	authorizedBy = new Vector[1];
	authorizedBy[0] = new Vector();
    }

    /**
     * Returns the prefix associated to this type.
     */
    protected String getPrefix()
    {
	return "C:";
    }

    /**
     * Returns the type name.
     */
    protected String getTypeName()
    {
	return "Component";
    }
	
    /**
     * Is this component a licensed one ?
     */
    public boolean isLicensed()
    {
	return false;
    }

    public String toString()
    {
	// An asterisk marks licensed components, for example "<P:name*>" for a licensed product.
	String suffix = (isLicensed()) ? "*>" : ">";
				
	return "<" + getPrefix() + name + suffix;
    }

    /**
     * Returns the component name.
     */
    public String getName()
    {
	return name;
    }
	
    /**
     * Sets authorization to products.
     */
    public void authorize(CATLMProduct product) throws CATLMException
    {
	// Adds without a duplicate check, so authorizing twice lists the product twice.
	authorizedBy[0].addElement(product);
    }
    
    /**
     * Dumps Vector contents.
     */
    protected void dumpSet(String set, Vector vector)
    {
	if (vector == null)
	    return;
				
	System.out.print(set);			
	for (int i=0; i<vector.size(); i++) {
	    System.out.print(" ");
	    System.out.print(vector.elementAt(i));
	}
	System.out.println("");
    }
	
    /**
     * Dumps the component.
     */
    public void dump()
    {
	System.out.println("\n" + getTypeName() + " " + name + ":");
	if (authorizedBy.length == 1) {
	    dumpSet("Authorized by:", authorizedBy[0]);
	} else {
	    for (int i = 0; i < authorizedBy.length; i++)
		dumpSet("Authorized " + (i + 1) + ":", authorizedBy[i]);
    	}
    }
    
    /**
     * Check is the component is authorized by some products in the context.
     *@return  true if the component is authorized, else false
     *@param  context  CATLM context to be evaluated
     */
    public boolean isAuthorizedBy(CATLMContext context)
    {
	return isAuthorizedBy(context, 0);
    }

    /**
     * Check is the component is authorized by some products in the context, in one authorizedBy set.
     *@return  true if the component is authorized, else false
     *@param  context  CATLM context to be evaluated
     *@param  set  index of the authorizedBy set
     */
    protected boolean isAuthorizedBy(CATLMContext context, int set)
    {
	int tcount = context.getTransactionCount();
		
	// An empty context is never authorized.
	if (tcount == 0) {
	    return false;
	}
		
	for (int i = 0; i < tcount; i++) {
	    // Only that set is searched, matched against the product held by each transaction.
	    if (authorizedBy[set].contains(context.getTransaction(i).product)) {
		return true;
	    }
	}
	return false;
    }
}
