/*
 * Exercises CATLM one feature per test, reaching its private fields by reflection. LicenseServerLM
 * reports no licence and refuses every request, so helpers set state directly: licensed() feeds
 * chosen ids to ComponentDB.init, grant() adds a transaction with handle 7 to a context and to the
 * transactions table, and dump() captures console output. Tests then assert on the dumped text,
 * authorization answers, the transactions table and listener calls.
 */
package com.lanvebex.catjsystem.catjsylm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * One test a job, through CATLM as an application joins it. The licence server's stand-in
 * refuses every licence, so the tests of what lies behind it begin behind the check.
 */
public class CATLMTest
{
    static final String SAMPLE = "examples/components.cfg";

    /**
     * Tests read cdb, transactions and checkingThread and write running through fields returned
     * here.
     */
    static Field field(String name) throws Exception
    {
	Field f = CATLM.class.getDeclaredField(name);
	f.setAccessible(true);
	return f;
    }

    /**
     * grant keys each transaction by itself, so containsKey(transaction) tells whether CATLM still
     * tracks it.
     */
    static Hashtable table(CATLM catlm) throws Exception
    {
	return (Hashtable) field("transactions").get(catlm);
    }

    /* A CATLM whose licence system holds licences for these product ids, set behind the check. */
    static CATLM licensed(int... ids) throws Exception
    {
	// initialize is not called here, so the ids passed reach init in place of the empty array
	// LicenseServerLM.getLicenseArray returns; an id matching no product is skipped.
	CATLM catlm = new CATLM(SAMPLE);
	((ComponentDB) field("cdb").get(catlm)).init(ids);
	return catlm;
    }

    /* Puts a granted transaction where CATLM.request would have put it. */
    static CATLMTransaction grant(CATLM catlm, CATLMContext context, String product,
				  CATLMLicenseListener listener) throws Exception
    {
	// checkAndRelease builds a transaction with handle 8, which grant never produces, to test an
	// unknown handle.
	CATLMTransaction transaction = new CATLMTransaction(
	    ((ComponentDB) field("cdb").get(catlm)).getProduct(product), 7, false, listener);
	context.addTransaction(transaction);
	table(catlm).put(transaction, transaction);
	return transaction;
    }

    static String dump(CATLM catlm, int flags)
    {
	PrintStream out = System.out;
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	// Autoflush is set so all output is in the buffer when read; restoring System.out in finally
	// keeps later output on the console even if dump throws.
	System.setOut(new PrintStream(buffer, true));
	try {
	    catlm.dump(flags);
	} finally {
	    System.setOut(out);
	}
	return buffer.toString();
    }

    @Test
    public void loadAndDump() throws Exception
    {
	File file = File.createTempFile("components", ".cfg");
	file.deleteOnExit();
	try (FileWriter w = new FileWriter(file)) {
	    // Broken fails on its id x and is dropped, and the prerequires line after it, with no
	    // product above, is dropped too; Ghost is undeclared and only traced; Base is added twice
	    // to Top's workbenches but once to the workbench set; the last frameworks line has no
	    // colon, so substring(0, -1) throws and the line is skipped while Top stays current.
	    w.write("framework Core 2\noption Print\nproduct Base 1 true true Base product\n"
		    + "product Broken x true true Bad id\nprerequires Base\nproduct Top 2 false true"
		    + " Top of the line\nauthorizes Base Ghost\nframeworks Core:1\noptions Print\n"
		    + "workbenches Base Base\nframeworks Core\n");
	}
	CATLM catlm = new CATLM(file.getPath());
	String all = dump(catlm, CATLM.DUMP_ALL);

	// Only Core:1 appears under Frameworks, so the colon-less frameworks line added nothing.
	assertTrue(all.contains("Product Top:\nAuthorized by:\n  Description: Top of the line\n"
				+ "  Prerequires:\n   Authorizes: <P:Base*>\n   Frameworks: <F:Core>:1\n"
				+ "      Options: <O:Print>\n  Workbenches: <P:Base*> <P:Base*>\n"));
	assertTrue(all.contains("Framework Core:\nAuthorized 1:\nAuthorized 2:\n"));
	assertTrue(all.contains("Option Print:\nAuthorized by:\n"));
	assertFalse(all.contains("Broken"));
	assertTrue(all.contains("Product Base:\nAuthorized by:\n  Description: Base product\n"
				+ "  Prerequires:\n"));
	// the workbench set holds Base once, after the products, frameworks and options
	String workbenches = dump(catlm, CATLM.DUMP_WORKBENCHES);
	// The workbench set holds Base alone, and as workbenches are dumped last the full dump ends
	// with exactly this text.
	assertTrue(workbenches.startsWith("\nProduct Base:\n"));
	assertEquals(-1, workbenches.indexOf("Product", 2));
	assertTrue(all.endsWith(workbenches));

	// A missing file is caught as an IOException in ComponentDB, leaving every set empty, so
	// nothing is dumped and any product name is unknown.
	CATLM empty = new CATLM(file.getPath() + ".missing");
	assertEquals("", dump(empty, CATLM.DUMP_ALL));
	try {
	    empty.request(empty.openContext(), "Base");
	    fail();
	} catch (CATLMException error) {
	    assertEquals("No such product Base", error.toString());
	}
    }

    @Test
    public void initialize() throws Exception
    {
	CATLM catlm = new CATLM(SAMPLE);
	// LicenseServerLM reports no licence, so no product is licensed.
	catlm.initialize();
	assertEquals(0, catlm.getProductArray().length);

	// init loops over the products and scans the ids for each, so the array follows file order
	// whatever the order of the ids.
	catlm = licensed(13, 12);
	CATLMProduct[] products = catlm.getProductArray();
	assertEquals(2, products.length);
	CATLMProduct designer = products[1];
	assertEquals("Inspector", products[0].getName());
	assertEquals("Designer", designer.getName());

	ComponentDB cdb = (ComponentDB) field("cdb").get(catlm);
	// authorizedBy holds one set per level; products and options use index 0, and Geometry is
	// expected at level 2 but not level 1.
	assertTrue(cdb.getProduct("Viewer").authorizedBy[0].contains(designer));
	assertTrue(cdb.getOption("Rendering").authorizedBy[0].contains(designer));
	assertTrue(cdb.getOption("Export").authorizedBy[0].contains(designer));
	assertTrue(cdb.getProduct("Inspector").authorizedBy[0].contains(designer));
	assertTrue(cdb.getFramework("Geometry").authorizedBy[2].contains(designer));
	assertFalse(cdb.getFramework("Geometry").authorizedBy[1].contains(designer));
	assertFalse(cdb.getProduct("InternalDS.prd").authorizedBy[0].contains(designer));
    }

    @Test
    public void request() throws Exception
    {
	CATLM catlm = new CATLM(SAMPLE);
	CATLMContext context = catlm.openContext();
	try {
	    // An unknown name fails before the licence system is asked; a known product reaches
	    // LicenseServerLM.request, whose refusal comes through as the message.
	    catlm.request(context, "Nothing", false, null);
	    fail();
	} catch (CATLMException error) {
	    assertEquals("No such product Nothing", error.toString());
	}
	try {
	    catlm.request(context, "Designer", false, null);
	    fail();
	} catch (CATLMException error) {
	    assertEquals("License refused for product 12", error.toString());
	}
	// Neither failure leaves a transaction in the context or the table.
	assertEquals(0, context.getTransactionCount());
	assertTrue(table(catlm).isEmpty());
    }

    @Test
    public void authorization() throws Exception
    {
	// Id 99 matches no product and is ignored by init.
	CATLM catlm = licensed(12, 99);
	CATLMContext context = catlm.openContext();
	CATLMContext empty = catlm.openContext();
	grant(catlm, context, "Designer", null);

	// A granted Designer is expected to authorize what it lists in the sample, with Geometry at
	// level 2 only, while a context without transactions authorizes nothing.
	assertTrue(catlm.isProductAuthorized(context, "Viewer"));
	assertFalse(catlm.isProductAuthorized(context, "Nothing"));
	assertTrue(catlm.isOptionAuthorized(context, "Export"));
	assertTrue(catlm.isFrameworkAuthorized(context, "Geometry", 2));
	assertFalse(catlm.isFrameworkAuthorized(context, "Geometry", 1));
	assertFalse(catlm.isFrameworkAuthorized(context, "Drafting", 2));
	assertTrue(catlm.isWorkbenchAllowed(context, "Inspector"));
	assertFalse(catlm.isProductAuthorized(empty, "Designer"));
	assertFalse(catlm.isOptionAuthorized(empty, "Export"));

	CATLMContext internal = catlm.openContext();
	grant(catlm, internal, "InternalDS.prd", null);
	// With InternalDS.prd granted, the assertions expect even undeclared framework and option
	// names, at any level, to count as authorized.
	assertTrue(catlm.isFrameworkAuthorized(internal, "Unknown", 9));
	assertTrue(catlm.isOptionAuthorized(internal, "Unknown"));
    }

    @Test
    public void checkAndRelease() throws Exception
    {
	CATLM catlm = licensed(12);
	CATLMContext context = catlm.openContext();
	CATLMContext other = catlm.openContext();
	CATLMTransaction first = grant(catlm, context, "Designer", null);
	CATLMTransaction second = grant(catlm, context, "Designer", null);

	// Zeroing the timestamp shows that checking either the whole context or one transaction
	// refreshes it.
	first.timestamp = 0;
	catlm.check(context);
	assertTrue(first.timestamp > 0);
	first.timestamp = 0;
	catlm.check(first);
	assertTrue(first.timestamp > 0);
	try {
	    // Handle 8 was never put in the table, so checking it is expected to throw.
	    catlm.check(new CATLMTransaction(first.product, 8, false, null));
	    fail();
	} catch (CATLMException error) {}

	// A transaction is released only through the context holding it; releasing it from context
	// removes it from the table and the context, leaving the second.
	try {
	    catlm.release(other, first);
	    fail();
	} catch (CATLMException error) {}
	catlm.release(context, first);
	assertFalse(table(catlm).containsKey(first));
	assertEquals(1, context.getTransactionCount());

	// closeContext is expected to release every remaining transaction, emptying both the context
	// and the table.
	grant(catlm, context, "Designer", null);
	catlm.closeContext(context);
	assertEquals(0, context.getTransactionCount());
	assertTrue(table(catlm).isEmpty());
    }

    @Test
    public void monitoring() throws Exception
    {
	// One count for the listener added to CATLM and one for the transaction's own listener, each
	// expected to get the same transaction.
	final CountDownLatch failed = new CountDownLatch(2);
	final CATLMTransaction[] seen = new CATLMTransaction[2];
	CATLM catlm = licensed(12);
	catlm.addLicenseListener(new CATLMLicenseListener() {
		public void checkFailed(CATLMLicenseEvent event)
		{
		    seen[0] = event.getTransaction();
		    failed.countDown();
		}
	    });
	CATLMTransaction transaction = grant(catlm, catlm.openContext(), "Designer",
					     new CATLMLicenseListener() {
		public void checkFailed(CATLMLicenseEvent event)
		{
		    seen[1] = event.getTransaction();
		    failed.countDown();
		}
	    });

	// initialize is never called, so the running flag is set and the checking thread started by
	// hand.
	field("running").set(catlm, true);
	Thread thread = (Thread) field("checkingThread").get(catlm);
	thread.start();
	// With licences refused, the check of the granted transaction is expected to fail; the
	// ten-second bound keeps the test from hanging.
	assertTrue(failed.await(10, TimeUnit.SECONDS));
	// finalize is called directly to stop the thread, and join waits up to ten seconds before the
	// test asserts it has ended.
	catlm.finalize();
	thread.join(10000);

	assertFalse(thread.isAlive());
	assertSame(transaction, seen[0]);
	assertSame(transaction, seen[1]);
	// The failed transaction is expected to be dropped from the table.
	assertTrue(table(catlm).isEmpty());
    }
}
