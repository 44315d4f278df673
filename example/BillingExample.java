import java.io.File;

import com.lorvevik.log.ILorvevikLogger;
import com.lorvevik.log.LorvevikLogFactory;
import com.lorvevik.log.util.LorvevikLogHelper;

/**
 * What a caller writes: an application logger, a transaction tag, and a class logger whose lines
 * land in the application's file.
 */
public class BillingExample
  {
   public static void main(String[] args)
     {
      ILorvevikLogger logger = LorvevikLogFactory.getLogger("billing");
      logger.setTransactionIdentifier("42");
      logger.info("Invoice run started");
      logger.warn("Customer 17 has no postal address");
      logger.error("Invoice 9 failed", new IllegalStateException("amount missing"));
      logger.debug("Dropped: the application logger logs INFO and above");

      ILorvevikLogger classLogger = LorvevikLogFactory.getLogger(BillingExample.class);
      classLogger.info("Invoice run finished");

      System.out.println("Log file: " + LorvevikLogHelper.getCCPath() + "logs" + File.separator + "billing_diag.log");
     }
  }
