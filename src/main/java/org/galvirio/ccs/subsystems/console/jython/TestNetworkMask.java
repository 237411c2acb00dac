/*
 * Tests the console's network access rules. It loads the list of allowed subnets, confirms that
 * the local host's address is recognized as localhost, and checks sample IPv4 addresses against
 * the list. The setup and teardown methods are empty, so no state carries between tests.
 */
package org.galvirio.ccs.subsystems.console.jython;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestNetworkMask {

    public TestNetworkMask() {
    }

    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void testAcceptIPaddress(){
        
        List<SubnetUtils> accessList = JythonConsoleNetworkUtilities.loadNetworkAccessInformation();
        // The loaded list must hold exactly three subnet entries.
        Assert.assertTrue( accessList.size()==3 );
        
        try {
            // UnknownHostException is checked, so it is rethrown unchecked to fail the test with
            // its cause attached.
            Assert.assertTrue(JythonConsoleNetworkUtilities.isInetAddressLocalhost( InetAddress.getLocalHost() ));
        } catch (UnknownHostException ex) {
            throw new RuntimeException(ex);
        }
        
        
        Assert.assertTrue( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.168.0.1", accessList) );
        Assert.assertTrue( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.167.0.1", accessList) );
        Assert.assertFalse( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.167.0.2", accessList) );
        
        Assert.assertTrue( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.168.0.14", accessList) );
        Assert.assertTrue( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.168.34.17", accessList) );
        Assert.assertFalse( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.165.0.1", accessList) );
        
        Assert.assertTrue( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.111.0.18", accessList) );
        Assert.assertTrue( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.111.4.133", accessList) );
        // Addresses that differ from accepted ones only in the first or second octet are refused.
        Assert.assertFalse( JythonConsoleNetworkUtilities.isIpAddressAllowed("191.111.0.1", accessList) );
        Assert.assertFalse( JythonConsoleNetworkUtilities.isIpAddressAllowed("192.131.0.1", accessList) );
    }
    
}
