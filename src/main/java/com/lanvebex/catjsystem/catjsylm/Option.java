package com.lanvebex.catjsystem.catjsylm;

/**
 * This class models a CATLM option.
 */
public class Option extends Component {

    /**
     * Constructor.
     *@param name option name
     */
    protected Option(String name)
    {
	super(name);
    }

    /**
     * Returns the prefix associated to this type.
     */
    protected String getPrefix()
    {
	return "O:";
    }

    /**
     * Returns the type name.
     */
    protected String getTypeName()
    {
	return "Option";
    }
}
