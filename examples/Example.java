/*
 * Loads the component database given as the first argument, starts the licence system, dumps every
 * set and prints the licensed products. It then registers a listener that prints failed checks,
 * requests each further argument as a product in one context, and prints the licence or the error
 * and whether the product is authorized, closing the context at the end.
 */
import com.lanvebex.catjsystem.catjsylm.CATLM;
import com.lanvebex.catjsystem.catjsylm.CATLMContext;
import com.lanvebex.catjsystem.catjsylm.CATLMException;
import com.lanvebex.catjsystem.catjsylm.CATLMLicenseEvent;
import com.lanvebex.catjsystem.catjsylm.CATLMLicenseListener;
import com.lanvebex.catjsystem.catjsylm.CATLMProduct;

/**
 * Example: java -cp target/classes examples/Example.java examples/components.cfg PRODUCT...
 */
public class Example
{
    public static void main(String[] args) throws CATLMException
    {
	// At least one argument is required, or args[0] throws ArrayIndexOutOfBoundsException.
	CATLM catlm = CATLM.Make(args[0]);
	catlm.initialize();
	catlm.dump(CATLM.DUMP_ALL);

	System.out.println("\nLicensed products:");
	CATLMProduct[] licensed = catlm.getProductArray();
	for (int i = 0; i < licensed.length; i++)
	    System.out.println("  " + licensed[i] + " " + licensed[i].getDescription());

	catlm.addLicenseListener(new CATLMLicenseListener() {
		public void checkFailed(CATLMLicenseEvent event)
		{
		    System.out.println("Check failed: " + event.getTransaction());
		}
	    });

	CATLMContext context = catlm.openContext();
	for (int i = 1; i < args.length; i++) {
	    try {
		// A refused request is only printed, so the authorization check below still runs for that
		// name.
		System.out.println("License: " + catlm.request(context, args[i], false, null));
	    } catch (CATLMException error) {
		System.out.println(error);
	    }
	    System.out.println(args[i] + " authorized: " + catlm.isProductAuthorized(context, args[i]));
	}
	catlm.closeContext(context);
    }
}
