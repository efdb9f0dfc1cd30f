package com.lanvebex.catjsystem.catjsylm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * The Component DataBase: the products, frameworks, options and workbenches read from a
 * component-database file, one entry a line (see README.md).
 */
public class ComponentDB {

    /**
     * trace flag (set to true to print messages while parsing)
     */
    private boolean traceOn;

    /**
     * The components of each set, in file order.
     */
    private Vector products;
    private Vector frameworks;
    private Vector options;
    private Vector workbenches;

    /**
     * The licensed products, filled by init().
     */
    private Vector licensed;

    /**
     * Constructor.
     *@param configName path of the component-database file
     *@param traceOn set to true to have trace in the console
     */
    public ComponentDB(String configName, boolean traceOn)
    {
	this.traceOn = traceOn;
	products = new Vector();
	frameworks = new Vector();
	options = new Vector();
	workbenches = new Vector();
	licensed = new Vector();

	try (BufferedReader in = new BufferedReader(new FileReader(configName))) {
	    /* the product that list lines fill */
	    CATLMProduct product = null;
	    String line;

	    for (int n = 1; (line = in.readLine()) != null; n++) {
		line = line.trim();
		if ((line.length() == 0) || line.startsWith("#"))
		    continue;

		// A line that can't be parsed is left out; the rest of the file still loads, but the
		// lists below a product line left out fill no other product.
		try {
		    product = parse(line, product, n);
		} catch (Exception error) {
		    trace("Cannot parse line " + n + " of " + configName + ": " + line);
		    if (line.startsWith("product"))
			product = null;
		}
	    }
	} catch (IOException error) {
	    trace("Cannot read " + configName + ": " + error);
	}
    }

    /**
     * Parse one line.
     *@return the product that the following list lines fill
     */
    private CATLMProduct parse(String line, CATLMProduct product, int n) throws Exception
    {
	String[] f = line.split("\\s+");
	String key = f[0];

	if (key.equals("framework")) {
	    frameworks.addElement(new Framework(f[1], Integer.parseInt(f[2])));
	} else if (key.equals("option")) {
	    options.addElement(new Option(f[1]));
	} else if (key.equals("product")) {
	    // The description is the rest of the line.
	    String[] p = line.split("\\s+", 6);
	    product = new CATLMProduct(f[1], (p.length > 5) ? p[5] : "", Integer.parseInt(f[2]),
				       bool(f[3]), bool(f[4]));
	    products.addElement(product);
	} else if (!key.matches("prerequires|authorizes|frameworks|options|workbenches")) {
	    throw new CATLMException("Unknown entry " + key);
	} else if (product == null) {
	    throw new CATLMException("No product above " + key);
	} else {
	    Vector set = key.equals("frameworks") ? frameworks
		: key.equals("options") ? options : products;
	    int[] levels = new int[f.length];

	    // Frameworks are given as NAME:LEVEL; all are parsed before any is used.
	    if (key.equals("frameworks")) {
		for (int i = 1; i < f.length; i++) {
		    int colon = f[i].lastIndexOf(':');
		    levels[i] = Integer.parseInt(f[i].substring(colon + 1));
		    f[i] = f[i].substring(0, colon);
		}
	    }

	    for (int i = 1; i < f.length; i++) {
		Component component = find(set, f[i]);
		Component[] c = { component };

		if (component == null)
		    trace("Line " + n + ": " + f[i] + " is not declared above");
		else if (key.equals("frameworks"))
		    product.setFrameworks(new Framework[] { (Framework) component },
					  new int[] { levels[i] });
		else if (key.equals("prerequires"))
		    product.setPrerequires(c);
		else if (key.equals("authorizes"))
		    product.setAuthorizes(c);
		else if (key.equals("options"))
		    product.setOptions(c);
		else {
		    product.setWorkbenches(c);
		    if (!workbenches.contains(component))
			workbenches.addElement(component);
		}
	    }
	}
	return product;
    }

    /**
     * Parse a true or false field.
     */
    private boolean bool(String field) throws CATLMException
    {
	if (!field.equals("true") && !field.equals("false"))
	    throw new CATLMException("Not true or false: " + field);
	return field.equals("true");
    }

    /**
     * Find a component by name in a set.
     *@return the component, or null if the set has none of that name
     */
    private Component find(Vector set, String name)
    {
	for (int i = 0; i < set.size(); i++) {
	    Component component = (Component) set.elementAt(i);
	    if (component.getName().equals(name))
		return component;
	}
	return null;
    }

    /**
     * Trace message.
     */
    private void trace(String message)
    {
	if (traceOn)
	    CATLM.traceln(message);
    }

    /**
     * Authorize the products the licence system holds licences for.
     *@param licenseArray the ids of the licensed products
     */
    public void init(int[] licenseArray) throws CATLMException
    {
	for (int i = 0; i < products.size(); i++) {
	    CATLMProduct product = (CATLMProduct) products.elementAt(i);

	    for (int j = 0; j < licenseArray.length; j++) {
		if (licenseArray[j] == product.getID()) {
		    licensed.addElement(product);
		    product.authorizeBy(product);
		    break;
		}
	    }
	}
    }

    /**
     * Get the array of all licensed products, in file order.
     */
    public CATLMProduct[] getProductArray()
    {
	CATLMProduct[] array = new CATLMProduct[licensed.size()];
	licensed.copyInto(array);
	return array;
    }

    public CATLMProduct getProduct(String name)
    {
	return (CATLMProduct) find(products, name);
    }

    public Framework getFramework(String name)
    {
	return (Framework) find(frameworks, name);
    }

    public Option getOption(String name)
    {
	return (Option) find(options, name);
    }

    /**
     * Dump the sets selected by flags (see CATLM.DUMP_xxx).
     */
    public void dump(int flags)
    {
	int[] bits = { CATLM.DUMP_PRODUCTS, CATLM.DUMP_FRAMEWORKS, CATLM.DUMP_OPTIONS,
		       CATLM.DUMP_WORKBENCHES };
	Vector[] sets = { products, frameworks, options, workbenches };

	for (int i = 0; i < sets.length; i++) {
	    if ((flags & bits[i]) != 0) {
		for (int j = 0; j < sets[i].size(); j++)
		    ((Component) sets[i].elementAt(j)).dump();
	    }
	}
    }
}
