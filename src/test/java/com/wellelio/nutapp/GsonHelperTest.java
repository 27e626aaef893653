/*
 * Checks that GsonHelper returns null rather than throwing for null, empty, truncated or malformed
 * JSON, and fills nested fields of parsed products.
 */
package com.wellelio.nutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellelio.nutapp.entity.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsonHelperTest {
    @Test
    public void missingOrMalformedJsonGivesNull() {
        assertNull(GsonHelper.parseProducts(null));
        assertNull(GsonHelper.parseProducts(""));
        assertNull(GsonHelper.parseProducts("[{\"id\": "));
        assertNull(GsonHelper.fromJson("{not json", Product.class));
    }

    @Test
    public void listsKeepTheirElementType() {
        // Assigning get(0) to Product would throw ClassCastException if the list held generic maps
        // instead.
        Product product = GsonHelper.parseProducts("[{\"id\":7,\"info\":{\"name\":\"Nut Find\"}}]").get(0);
        assertEquals(7, product.id);
        assertEquals("Nut Find", product.info.name);
    }
}
