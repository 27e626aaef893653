/*
 * Checks ProductDataHelper as a store of product definitions on a fresh Robolectric application.
 * One test seeds it from the bundled productIdList.json asset and looks products up by id; the
 * other attaches firmware to a stored product and then replaces the whole catalogue.
 */
package com.wellelio.nutapp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.util.GeneralUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductDataHelperTest {
    @After
    public void tearDown() {
        // Dropping the static helper makes the next test's getInstance start from an empty store,
        // which the first isEmpty check relies on.
        BaseDataHelper.sDBHelper = null;
    }

    @Test
    public void shippedCatalogueSeedsTheProducts() throws Exception {
        ProductDataHelper helper = ProductDataHelper.getInstance();
        assertTrue(helper.isEmpty());
        String json = GeneralUtil.readAssetText(RuntimeEnvironment.getApplication(), "productIdList.json");
        // The product list is a JSON string under data.items, and GsonHelper.parseProducts turns
        // it into Product objects.
        String items = new JSONObject(json).getJSONObject("data").getString("items");
        helper.saveProducts(GsonHelper.parseProducts(items));

        assertFalse(helper.isEmpty());
        Product pro = helper.getProduct(6);
        assertEquals("Nutale Pro", pro.info.name);
        assertEquals(5, pro.unbindCountdown.seconds);
        // An id that is not in the catalogue gives null, not an exception.
        assertNull(helper.getProduct(99));
    }

    @Test
    public void firmwareIsKeptPerProductAndReplacedWithTheCatalogue() {
        ProductDataHelper helper = ProductDataHelper.getInstance();
        Product nut = GsonHelper.fromJson("{\"id\":2,\"info\":{\"name\":\"Nut 3\"}}", Product.class);
        helper.saveProducts(java.util.Collections.singletonList(nut));
        Firmware firmware = new Firmware();
        firmware.version = "12";
        firmware.localPath = "/files/nut3.zip";
        helper.updateFirmware(2, firmware);
        // Product 3 was never saved, so the firmware update for it stores nothing and
        // getProduct(3) stays null below.
        helper.updateFirmware(3, firmware);

        assertEquals("/files/nut3.zip", helper.getProduct(2).firmware.localPath);
        assertNull(helper.getProduct(3));
        // Saving an empty list replaces the whole catalogue and leaves the store empty.
        helper.saveProducts(java.util.Collections.<Product>emptyList());
        assertTrue(helper.isEmpty());
    }
}
