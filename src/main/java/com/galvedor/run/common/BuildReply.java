/*
 * Pairs a BuildRC result code with a non-null message; OK and CANCEL are shared ready-made
 * replies.
 */
package com.galvedor.run.common;

public class BuildReply 
{
 // ************************************
 // constants


    public static final BuildReply OK = new BuildReply(BuildRC.OK, "Success");
    public static final BuildReply CANCEL = new BuildReply(BuildRC.Canceled, "Success");


    public final BuildRC rc;
    public final String message;
   
    /**
     * Only message is checked for null; a null rc is accepted.
     */
    public BuildReply(BuildRC rc, String message)
    {
        if (message == null) throw new NullPointerException("message is null");

        this.rc = rc;
        this.message = message;
    }

    /**
     * Tests only the code, so any code other than OK, including Canceled, counts as not OK
     * whatever the message says.
     */
    public boolean isOK() {
      if (this.rc == BuildRC.OK) {
          return true;
      } else {
        return false;
      }

    }

    @Override
    public String toString() {
     return "[" +  this.rc + "]: " + this.message;
    }
    
}
