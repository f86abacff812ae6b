/*
 * Runs ClassDeclParser, ClassFieldParser, TypeNameUtils and ClassType.fromClassName against one
 * inline source. That source has a helper class ahead of the public class, a multi-line Javadoc, a
 * Schema annotation, a declaration of two variables and a nested static class. The second test
 * covers how generic and array type strings become simple names, and which class-name suffixes map
 * to a ClassType.
 */
package com.fenralor.parser;

import com.fenralor.model.ClassType;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClassParsersTest {

    /**
     * Helper comes first so that name resolution must prefer the public class. KIND is static
     * final and is expected to be left out of the field list.
     */
    private static final String SOURCE = """
            class Helper { }
            /**
             * 用户
             * 入参
             * @author x
             */
            public class UserDto {
                private static final String KIND = "u";
                /** 编号 */
                @Schema(description = "主键")
                private Long id;
                /** 多个变量 */
                private int a, b[];
                /** 地址 */
                public static class AddressDto { private String city; }
            }
            """;

    @Test
    void readsTheDeclaredClassItsDescriptionAndItsFields() {
        ClassDeclParser decl = new ClassDeclParser();
        assertEquals("UserDto", decl.resolveClassName(SOURCE, "Fallback"));
        // With no public class the first declared class wins, and an empty source falls back to
        // the given name.
        assertEquals("Helper", decl.resolveClassName("class Helper { } class Other { }", "Fallback"));
        assertEquals("Fallback", decl.resolveClassName("", "Fallback"));
        assertEquals("UserDto", ClassDeclParser.classNameFromPath("src/main/java/x/UserDto.java"));
        // The Javadoc lines are joined with a space, and the text stops before the @author tag.
        assertEquals("用户 入参", decl.extractClassDescription(SOURCE, "UserDto"));
        assertEquals("地址", decl.extractClassDescription(SOURCE, "AddressDto"));

        ClassFieldParser fields = new ClassFieldParser();
        // id takes its Schema description rather than its Javadoc. "a, b[]" splits into two fields
        // that share one Javadoc, and b's brackets move onto its type.
        assertEquals("[id Long 主键, a int 多个变量, b int[] 多个变量]",
                Arrays.toString(fields.parseFields(SOURCE, "UserDto").stream()
                        .map(f -> f.getName() + " " + f.getType() + " " + f.getDescription()).toArray()));
        assertEquals("city", fields.parseFields(SOURCE, "AddressDto").get(0).getName());
        // A null source gives an empty list rather than an exception.
        assertEquals(0, fields.parseFields(null, "UserDto").size());
    }

    @Test
    void typeNamesAndTheModelSuffixRule() {
        // The package and generic arguments are dropped, but an array suffix is kept.
        assertEquals("List", TypeNameUtils.simpleName("java.util.List<com.x.UserDto>"));
        assertEquals("UserDto[]", TypeNameUtils.simpleName("com.x.UserDto[]"));
        // Every type name in the expression is listed in order, with the wildcard and the array
        // brackets removed.
        assertEquals("[Result, List, UserVo, Map, String, Foo]",
                TypeNameUtils.simpleNames("Result<java.util.List<UserVo>>, Map<String,? extends Foo>[]").toString());

        // The suffix match ignores case, as UserDTO shows, but it must be at the end of the name,
        // so UserDtoHelper gives null.
        assertEquals(ClassType.DTO, ClassType.fromClassName("UserDTO"));
        assertEquals(ClassType.VO, ClassType.fromClassName("UserVo"));
        assertEquals(ClassType.ENTITY, ClassType.fromClassName("UserEntity"));
        assertEquals(ClassType.MODEL, ClassType.fromClassName("UserModel"));
        assertNull(ClassType.fromClassName("UserDtoHelper"));
    }
}
