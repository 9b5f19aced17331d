/*
 * Stands for the client side of configurations before version 6: it holds only the shared SQL
 * properties of the hosted file and is tied to the FileMakerGo type. Validation accepts anything,
 * and FMServerPropertiesV6 converts instances into server properties.
 */
package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.dbtypes.FileMakerGo;

/**
 * Properties of FileMaker Pro/Go clients in configurations before version 6: the hosted file the
 * clients' files are copies of. They are converted to {@link FileMakerGoPropertiesV6} when such a
 * configuration is edited.
 */
public class FileMakerGoProperties extends SqlProperties {
    private static final long serialVersionUID = 1L;

    public FileMakerGoProperties() {
        super(new FileMakerGo());
    }

    /**
     * The clients connect themselves, so there is nothing to check.
     */
    @Override
    public void validate() throws FeedbackException {
    }
}
