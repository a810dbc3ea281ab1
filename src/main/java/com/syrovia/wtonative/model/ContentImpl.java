package com.syrovia.wtonative.model;

import com.syrovia.wtonative.library.operation.Operation;
import com.syrovia.wtonative.utils.ModificationKey;

/**
 * Base of every model object that operations own and change. Each object holds its own
 * ModificationKey; a setter that takes a key accepts that key, the key of the operation that
 * currently owns the object (its current state-changing operation), or any key the object's
 * parent accepts, and refuses every other key.
 */
public abstract class ContentImpl {

    public static final String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";

    // Read by name through reflection (FolioActivity), so the name has no underscore.
    private final ModificationKey modificationKey = new ModificationKey();

    private volatile Operation<?> _currentStateChangingOperation;
    private volatile ModificationKey _operationKey;

    public Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    /**
     * Called by an operation that takes or gives up ownership of this object. The key is the
     * operation's own, so it may change this object while it owns it.
     */
    public void setCurrentStateChangingOperation(Operation<?> operation, ModificationKey operationKey) {
        Operation<?> old;
        synchronized (this) {
            old = _currentStateChangingOperation;
            _currentStateChangingOperation = operation;
            _operationKey = operation == null ? null : operationKey;
        }
        if (old != operation) {
            propertyChanged(CURRENT_STATE_CHANGING_OPERATION);
        }
    }

    /**
     * The object whose owners may also change this one; null for none.
     */
    protected ContentImpl getParent() {
        return null;
    }

    /**
     * Called after a property changed. Nothing by default.
     */
    protected void propertyChanged(String propertyName) {
    }

    protected boolean acceptsKey(ModificationKey key) {
        if (key == null) {
            return false;
        }
        if (key == modificationKey || key == _operationKey) {
            return true;
        }
        ContentImpl parent = getParent();
        return parent != null && parent.acceptsKey(key);
    }

    protected void checkKey(ModificationKey key) {
        if (!acceptsKey(key)) {
            throw new IllegalArgumentException("The ModificationKey does not own " + this);
        }
    }
}
