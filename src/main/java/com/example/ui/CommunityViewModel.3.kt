package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CommunityRepository
import com.example.model.OrderStatus
import com.example.model.ShopCategory
import com.example.model.ShopItem
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CommunityViewModel(
    private val repository: CommunityRepository
) : ViewModel() {
    /**
     * Only editShopItem and submitD17Order raise this flag. Toggle, delete, cancel and review run
     * without it.
     */
    private val _isBusy = MutableStateFlow(false)

    /**
     * Holds only the latest outcome. Each action overwrites it, and it stays null until the first
     * one finishes.
     */
    private val _feedback = MutableStateFlow<HubActionFeedback?>(null)

    fun toggleShopItemAvailability(itemId: String, currentlyAvailable: Boolean) {
        viewModelScope.launch {
            // The caller passes the current state, so the repository gets the inverted value as
            // the target state.
            repository.toggleShopItemAvailability(itemId, !currentlyAvailable)
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل تعديل حالة المنتج", true)
                }
        }
    }

    fun editShopItem(
        itemId: String, title: String, description: String, priceDinar: Double, category: ShopCategory,
        rewardSummary: String, d17RecipientPhone: String, available: Boolean, onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.updateShopItem(itemId, title, description, priceDinar, category, rewardSummary, d17RecipientPhone, available)
            // The flag is cleared before the result is inspected, so success and failure both
            // release it.
            _isBusy.value = false
            result
                .onSuccess { 
                    _feedback.value = HubActionFeedback("تم تعديل المنتج بنجاح")
                    // This runs after the feedback is set, and only on success. A failed update
                    // leaves the caller's screen as it is.
                    onSuccess()
                }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل تعديل المنتج", true)
                }
        }
    }

    fun deleteShopItem(itemId: String) {
        viewModelScope.launch {
            repository.deleteShopItem(itemId)
                .onSuccess { _feedback.value = HubActionFeedback("تم حذف المنتج") }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل حذف المنتج", true)
                }
        }
    }

    private fun Throwable.unwrapFirestoreException(): FirebaseFirestoreException? {
        return generateSequence(this) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
    }

    fun submitD17Order(item: ShopItem, survivorName: String, d17Reference: String, senderPhoneHint: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isBusy.value = true
            val result = repository.submitD17Order(item, survivorName, d17Reference, senderPhoneHint)
            // The flag is reset before branching, as in editShopItem.
            _isBusy.value = false
            result
                .onSuccess { 
                    _feedback.value = HubActionFeedback("تم إرسال طلب D17 بنجاح وبانتظار مراجعة المشرف")
                    onSuccess()
                }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل إرسال طلب D17", true)
                }
        }
    }

    fun cancelOrder(orderId: String) {
        viewModelScope.launch {
            repository.cancelD17Order(orderId)
                .onSuccess { _feedback.value = HubActionFeedback("تم إلغاء الطلب") }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل إلغاء الطلب", true)
                }
        }
    }

    fun reviewOrder(orderId: String, status: OrderStatus, adminNote: String?) {
        viewModelScope.launch {
            repository.reviewD17Order(orderId, status, adminNote)
                .onSuccess { _feedback.value = HubActionFeedback("تم تحديث حالة الطلب") }
                .onFailure { error ->
                    _feedback.value = HubActionFeedback(error.localizedMessage ?: "فشل مراجعة الطلب", true)
                }
        }
    }
}
