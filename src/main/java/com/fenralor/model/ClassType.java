/*
 * Classifies a model class as DTO, VO, entity or plain model from its name.
 */
package com.fenralor.model;

/**
 * Kind of model class, told by the class name's suffix.
 */
public enum ClassType {
    DTO, VO, ENTITY, MODEL;

    /**
     * Null for a name with none of the suffixes Dto/DTO, Vo/VO, Entity or Model.
     */
    public static ClassType fromClassName(String name) {
        // Suffix tests are case-sensitive and run in this order: UserDTO is DTO, Userdto is null.
        if (name.endsWith("Dto") || name.endsWith("DTO")) {
            return DTO;
        }
        if (name.endsWith("Vo") || name.endsWith("VO")) {
            return VO;
        }
        if (name.endsWith("Entity")) {
            return ENTITY;
        }
        if (name.endsWith("Model")) {
            return MODEL;
        }
        return null;
    }
}
