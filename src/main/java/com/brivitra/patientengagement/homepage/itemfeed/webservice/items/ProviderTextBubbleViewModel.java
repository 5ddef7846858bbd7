/*
 * Immutable bundle of what a text bubble needs: the preview text, a no-preview flag, the sender
 * name, an image source and the patient context. Every value is set once in the constructor and
 * only read afterwards, since the class has no setters.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * ViewModel holding a message preview together with the sender's name and image
 */

public class ProviderTextBubbleViewModel {

    private String _messagePreview;
    private boolean _hasNoPreview;
    private String _personName;
    /**
     * Any IProviderImageDataSource fits here, such as MessageFeedItem or TestResultFeedItem, both
     * of which implement that interface.
     */
    private IProviderImageDataSource _personImage;
    private PatientContext _patientContext;

    public ProviderTextBubbleViewModel( String messagePreview,
                                        boolean hasNoPreview,
                                        String personName,
                                        IProviderImageDataSource personImage,
                                        PatientContext patientContext) {

        _messagePreview = messagePreview;
        _hasNoPreview = hasNoPreview;
        _personName = personName;
        _personImage = personImage;
        _patientContext = patientContext;
    }

    public String getMessagePreview() {
        return _messagePreview;
    }

    public boolean hasNoPreview() {
        return _hasNoPreview;
    }

    public String getPersonName() {
        return _personName;
    }

    public IProviderImageDataSource getPersonImage() {
        return _personImage;
    }

    public PatientContext getPatientContext() {
        return _patientContext;
    }
}
