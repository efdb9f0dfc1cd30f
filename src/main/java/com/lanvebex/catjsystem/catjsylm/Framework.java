package com.lanvebex.catjsystem.catjsylm;

import java.util.Vector;

/**
 * This class models a CATLM framework, authorized level by level.
 */
public class Framework extends Component {

    /**
     * Constructor.
     *@param name framework name
     *@param levels number of levels, numbered 0 to levels - 1
     */
    protected Framework(String name, int levels)
    {
	super();
	this.name = name;

	// One authorizedBy set per level.
	authorizedBy = new Vector[levels];
	for (int i = 0; i < levels; i++)
	    authorizedBy[i] = new Vector();
    }

    /**
     * Returns the prefix associated to this type.
     */
    protected String getPrefix()
    {
	return "F:";
    }

    /**
     * Returns the type name.
     */
    protected String getTypeName()
    {
	return "Framework";
    }

    /**
     * Sets authorization to a product at a level.
     */
    public void authorize(CATLMProduct product, int level) throws CATLMException
    {
	if ((level < 0) || (level >= authorizedBy.length))
	    throw new CATLMException("No level " + level + " in " + this);

	authorizedBy[level].addElement(product);
    }

    /**
     * Check is the framework is authorized at a level by some products in the context.
     *@param  context  CATLM context to be evaluated
     *@param  level  the framework level
     */
    public boolean isAuthorizedBy(CATLMContext context, int level)
    {
	if ((level < 0) || (level >= authorizedBy.length))
	    return false;

	return super.isAuthorizedBy(context, level);
    }
}
