package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.expr.ResourceScope;

/**
 * The calculated object factory of a business model: its calculated items are kept as the
 * model's calculated data items.
 */
public class BusinessModelCalculatedObjectFactory extends BaseCalculatedObjectFactory {

    /**
     * The model's calculated data items are read and written through this factory.
     */
    public BusinessModelCalculatedObjectFactory(BusinessModel businessModel, ResourceScope scope) {
        super(businessModel, scope);
    }

    /** @return an item over the business object of the model (a new item for null) */
    public CalculatedItemInterface newCalculatedItemFromBusinessObject(Object bmObject) {
        // Each call makes a new adapter, so two calls on the same object give two distinct items.
        return new BusinessModelToCalculatedItemAdapter(this, bmObject);
    }

    /** A calculated item over a business object of a business model. */
    static class BusinessModelToCalculatedItemAdapter extends BaseCalculatedItemAdapter {

        /**
         * Only code in this package can make one; other code gets items from
         * newCalculatedItemFromBusinessObject.
         */
        BusinessModelToCalculatedItemAdapter(CalculatedObjectFactoryInterface factory, Object businessObject) {
            super(factory, businessObject);
        }
    }
}
