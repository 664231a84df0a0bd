package com.meldelia.interfaces

import com.meldelia.model.ProductTierResult

/**
 * Selection of a product
 */
interface onProductSelectionListener {
    fun onProductSelection(productInfo: ProductTierResult)
}
