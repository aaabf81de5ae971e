/*
 * Checks that only BuildReply.OK reports isOK, how CANCEL prints, and that a null message is
 * refused.
 */
package com.galvedor.run.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildReplyTest
{
    @Test
    public void onlyOkIsOkAndPrintsItsCode()
    {
        assertTrue(BuildReply.OK.isOK());
        assertFalse(new BuildReply(BuildRC.App_BuildError, "failed").isOK());
        // CANCEL prints its name in brackets, then its message.
        assertEquals("[Canceled]: Success", BuildReply.CANCEL.toString());
    }

    @Test(expected = NullPointerException.class)
    public void nullMessageIsRefused()
    {
        new BuildReply(BuildRC.OK, null);
    }
}
