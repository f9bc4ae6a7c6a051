/*
 * Screen that collects card number, expiration, CVV, zip and nickname, checks them locally, then
 * sends them through AddCardViewModel and reacts to the returned resource. A save starts from the
 * save button, the nickname field's next action or its Enter key. saveCard runs validateInputs,
 * parses the fields and observes the LiveData that addCard returns. Progress reaches the save
 * button's spinner two ways: the view model's loading LiveData and the LOADING status of that
 * resource. On success, onCardAdded hands the result to one of three activity-scoped shared view
 * models and navigates back, so injectDependencies must have run before a save can complete.
 */
package io.parking.core.ui.addcard

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.cincyezpark.R
import io.parking.core.ViewIds
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.di.injectors.cards.CardFragmentInjector
import io.parking.core.ui.base.BaseController
import io.parking.core.ui.wallet.payments.CardListSharedViewModel
import io.parking.core.ui.wallet.payments.ExpirationDateValidator
import io.parking.core.ui.wallet.PaymentSharedViewModel
import io.parking.core.ui.toStringValue
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.CreditCardEditText
import io.parking.core.ui.widgets.payment.ExpirationEditText
import io.parking.core.utils.keyboard.KeyboardHelper
import javax.inject.Inject

class AddCardFragment(args: Bundle) : BaseController(args) {

    companion object {
        /**
         * Stores the flag in the arguments bundle; onCardAdded reads it back to decide whether the
         * new card is selected on the payment shared model.
         */
        fun newInstance(fromPurchaseWallet: Boolean): AddCardFragment {
            val bundle = Bundle().apply {
                putBoolean("from_purchase_wallet", fromPurchaseWallet)
            }
            return AddCardFragment(bundle)
        }
    }

    @Inject
    lateinit var viewModel: AddCardViewModel
    private lateinit var cardListSharedViewModel: CardListSharedViewModel
    private lateinit var addCardSharedViewModel: AddCardSharedViewModel
    lateinit var paymentSharedViewModel: PaymentSharedViewModel

    private var screenName = "account_add_card"

    override fun getScreenName(): String? {
        return screenName
    }

    /**
     * The injector call comes first; the three shared view models are then taken from the
     * activity's ViewModelProvider, so they are the same instances that other fragments of that
     * activity get.
     */
    override fun injectDependencies() {
        super.injectDependencies()
        CardFragmentInjector.inject(this)
        // Throws if the fragment has no activity, because all three shared view models below are
        // scoped to it.
        val activity = activity ?: throw Exception("Invalid Activity")
        cardListSharedViewModel = ViewModelProviders.of(activity as FragmentActivity).get(CardListSharedViewModel::class.java)
        paymentSharedViewModel = ViewModelProviders.of(activity as FragmentActivity).get(PaymentSharedViewModel::class.java)
        addCardSharedViewModel = ViewModelProviders.of(activity as FragmentActivity).get(AddCardSharedViewModel::class.java)
    }

    /**
     * Called at the start of validateInputs so errors from an earlier attempt do not linger on
     * fields that are now valid.
     */
    private fun clearErrors() {
        view?.findViewById<TextInputLayout>(ViewIds.expirationInputLayout)?.error = null
        view?.findViewById<TextInputLayout>(ViewIds.zipCodeInputLayout)?.error = null
        view?.findViewById<TextInputLayout>(ViewIds.cardInputLayout)?.error = null
        view?.findViewById<TextInputLayout>(ViewIds.cvvCodeInputLayout)?.error = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_add_card, container, false)
    }

    /**
     * Kept as one field so the same observer instance is passed to reObserve each time the view is
     * created; a null value shows as not loading.
     */
    private val loadingObserver: Observer<Boolean> = Observer {
        view?.findViewById<LoadingButton>(ViewIds.saveButton)?.setLoading(it ?: false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Pan mode shifts the window to keep the focused field visible above the keyboard instead
        // of resizing the layout.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        view.findViewById<TextView>(ViewIds.title).text = activity?.getString(R.string.add_payment)
        setupToolbar(toolbar)
        view.findViewById<LoadingButton>(ViewIds.saveButton).button?.setOnClickListener { saveCard() }
        viewModel.loading.reObserve(this, loadingObserver)
        // The next action on the nickname field submits the form instead of moving focus.
        view.findViewById<TextInputEditText>(ViewIds.nicknameEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                saveCard()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Only the ACTION_UP event of Enter saves, so the key-down event of the same press is not
        // handled here.
        view.findViewById<TextInputEditText>(ViewIds.nicknameEditText).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                saveCard()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
    }

    fun saveCard() {
        if (validateInputs()) {
            analytics.logEvent("account_add_card_save")

            // Text such as "04/27" splits into "04" and "27"; any text that does not give exactly
            // two parts ends the save with no request sent.
            val expirationDate = view?.findViewById<ExpirationEditText>(ViewIds.expirationEditText)?.text.toString()
            val splitValues = expirationDate.split("/")
            if (splitValues.size != 2) {
                return
            }

            val cardNumber = view?.findViewById<CreditCardEditText>(ViewIds.cardNumberEditText)?.text.toString()
            // Month and year are the integers on either side of the slash, for example 4 and 27
            // for "04/27".
            val month = splitValues[0].toInt()
            val year = splitValues[1].toInt()
            val cvv = view?.findViewById<TextInputEditText>(ViewIds.cvvCodeEditText)?.text.toString().toInt()
            val zip = view?.findViewById<TextInputEditText>(ViewIds.zipCodeEditText)?.text.toString()
            // Stays null when the field or view is missing, and addCard accepts a null nickname.
            val nickname = view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)?.text?.toStringValue()

            // Each call starts a new repository request and a new observation bound to this
            // fragment's lifecycle.
            val data = viewModel.addCard(cardNumber, cvv, month, year, zip, nickname)
            data.observe(this, Observer<Resource<Card>> { res ->
                when (res?.status) {
                    Status.SUCCESS -> {
                        onCardAdded(res)
                    }
                    // The spinner stops for every error, but a message appears only for 5xx, 409,
                    // 404 and 400 codes; any other code leaves the form as it was.
                    Status.ERROR -> {
                        view?.findViewById<LoadingButton>(ViewIds.saveButton)?.setLoading(false)
                        res.error?.let {
                            if (it.code in 500..599) {
                                showGenericError()
                            } else if (it.code == 409) {
                                showError(R.string.card_already_added_error)
                            } else if (it.code == 404 || it.code == 400) {
                                showError(R.string.invalid_card)
                            }
                        }
                    }
                    // The keyboard is hidden while the request is pending so it does not cover the
                    // loading button.
                    Status.LOADING -> {
                        view?.findViewById<LoadingButton>(ViewIds.saveButton)?.setLoading(true)

                        activity?.let {
                            KeyboardHelper.hideKeyboard(
                                it
                            )
                        }
                    }
                    null -> Unit
                }
            })
        }
    }

    /**
     * Runs every check without stopping at the first failure, so all invalid fields show their
     * errors together; returns true only if none failed.
     */
    fun validateInputs(): Boolean {
        clearErrors()

        var result = true

        val expirationDate = view?.findViewById<ExpirationEditText>(ViewIds.expirationEditText)?.text.toString()
        val cardNumber = view?.findViewById<CreditCardEditText>(ViewIds.cardNumberEditText)?.text.toString()

        // Only the length of the field's text is checked here: nine characters fail, ten pass.
        if (cardNumber.length < 10) {
            view?.findViewById<TextInputLayout>(ViewIds.cardInputLayout)?.error =
                activity?.getString(R.string.error_invalid_card_number)
            result = false
        }
        when {
            // The empty case is checked first so a blank field gets the "required" message rather
            // than the validator's invalid-date message.
            expirationDate.isEmpty() -> {
                view?.findViewById<TextInputLayout>(ViewIds.expirationInputLayout)?.error =
                    activity?.getString(R.string.error_expiration_required)
                result = false
            }
            ExpirationDateValidator.isInvalid(expirationDate) -> {
                view?.findViewById<TextInputLayout>(ViewIds.expirationInputLayout)?.error =
                    activity?.getString(R.string.error_invalid_date)
                result = false
            }
        }

        // The zip only has to be non-empty; its format is not checked.
        if (view?.findViewById<TextInputEditText>(ViewIds.zipCodeEditText)?.text.isNullOrEmpty()) {
            view?.findViewById<TextInputLayout>(ViewIds.zipCodeInputLayout)?.error =
                activity?.getString(R.string.error_invalid_zip)
            result = false
        }

        // For example "12" fails on length and "12a" on the digit check, while "123" and "1234"
        // pass.
        val cvvText = view?.findViewById<TextInputEditText>(ViewIds.cvvCodeEditText)?.text

        // The CVV must be 3 or 4 digits
        if (cvvText.isNullOrEmpty() ||
            cvvText?.let { TextUtils.isDigitsOnly(it) } == false ||
            cvvText?.length !in 3..4
        ) {
            view?.findViewById<TextInputLayout>(ViewIds.cvvCodeInputLayout)?.error =
                activity?.getString(R.string.error_invalid_cvv)
            result = false
        }

        return result
    }

    /**
     * The checks run in order: a pending result on the add-card shared model wins, then the
     * from_purchase_wallet argument, and only otherwise is the card list flagged.
     */
    private fun onCardAdded(res: Resource<Card>) {
        if (addCardSharedViewModel.resultPending) {
            addCardSharedViewModel.addedCard.value = res.data
        } else if (args.getBoolean("from_purchase_wallet")) {
            res.data?.let {
                paymentSharedViewModel.selectCard(it)
            }
        } else {
            // Only a true loading flag is set on the card list's shared model; the card itself is
            // not passed on this path.
            cardListSharedViewModel.loading.value = true
        }
        // Navigates back in every case, including a success whose data is null.
        navigateBack()
    }
}
