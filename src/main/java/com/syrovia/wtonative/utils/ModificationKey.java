package com.syrovia.wtonative.utils;

/**
 * A token held by the owner of a model object. The model's setters take it to check that the
 * caller is allowed to change the object; keys are compared by identity.
 */
public class ModificationKey {
}
