package com.alrorel.serialinterface.processor.payment.apdinterface;

/**
 * Each operation returns the device result type T chosen by the implementing class; no operation
 * takes arguments, so request data must already be held by the implementation.
 */
public interface ITransactionRequest<T> {

    /**
     *  Initialize device
     */
    T initializeDevice();

    /**
     *  Line card and process Payment request.
     */
    T processAPDPayment();

    /**
     *  Process Auth request.
     */
    T processAPDAuth();

    /**
     *  Process Capture request.
     */
    T processAPDCapture();

    /**
     *  Process Refund request.
     */
    T processAPDRefund();

    /**
     *  Process Void request.
     */
    T processAPDVoid();

    /**
     *  Process Void of Credit request.
     */
    T processAPDVoidOfCredit();

    /**
     *  Process Wallet Save request.
     */
    T processAPDWalletSave();

    /**
     *  Submit Transaction.
     */
    T doSubmitTransaction();
}
