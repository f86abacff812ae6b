/*
 * Tests ConversionParser's two ways of finding the model classes a class converts to or from. One
 * reads the class's own method signatures. The other searches .java files under a folder for
 * BeanUtils.copyProperties calls that involve the class.
 */
package com.fenralor.parser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConversionParserTest {

    private final ConversionParser parser = new ConversionParser();

    @Test
    void findsModelClassesInTheClassesConversionMethodSignatures() {
        // Return types, parameters and generic arguments all count. toString is not counted. load
        // is not counted even though it returns an Entity, so the method name matters. Inner's
        // method is found only when Inner is the class asked for.
        String source = """
                public class UserDto {
                    public UserEntity toEntity() { return null; }
                    public static UserDto fromVo(UserVo vo, String extra) { return null; }
                    public List<OrderEntity> convertOrders(Map<String, UserModel> m) { return null; }
                    public String toString() { return ""; }
                    public AccountEntity load() { return null; }
                    static class Inner { InnerEntity toInner() { return null; } }
                }
                """;
        assertEquals(Set.of("UserEntity", "UserVo", "OrderEntity", "UserModel"),
                parser.findConvertTargetsInClass(source, "UserDto"));
        assertEquals(Set.of("InnerEntity"), parser.findConvertTargetsInClass(source, "Inner"));
    }

    @Test
    void findsTheOtherSideOfEachBeanUtilsCopy(@TempDir Path dir) throws Exception {
        // The service sits in a subfolder, so the search has to recurse.
        Files.createDirectories(dir.resolve("sub"));
        // The other side of each copy is expected to be found from a parameter, a local variable,
        // a field, a fully qualified call and a new expression. A copyProperties on another class
        // is ignored, as is a BeanUtils copy that does not involve UserDto.
        Files.writeString(dir.resolve("sub/UserService.java"), """
                public class UserService {
                    private AuditEntity audit;
                    void fromParameter(UserDto dto, UserEntity entity) { BeanUtils.copyProperties(dto, entity); }
                    void fromLocal(UserDto dto) { LogEntity log = new LogEntity(); BeanUtils.copyProperties(log, dto); }
                    void fromField(UserDto dto) { org.springframework.beans.BeanUtils.copyProperties(dto, audit); }
                    void fromNew(UserDto dto) { BeanUtils.copyProperties(dto, new SnapshotEntity()); }
                    void other(UserDto dto, OtherEntity o) { Mapper.copyProperties(dto, o); }
                    void unrelated(OrderDto a, OrderEntity b) { BeanUtils.copyProperties(a, b); }
                }
                """);
        // The class itself copying this into a new object also counts.
        Files.writeString(dir.resolve("UserDto.java"),
                "public class UserDto { void save() { BeanUtils.copyProperties(this, new ArchiveEntity()); } }");
        assertEquals(Set.of("UserEntity", "LogEntity", "AuditEntity", "SnapshotEntity", "ArchiveEntity"),
                parser.findBeanUtilsTargets(dir, "UserDto"));
        // A folder that does not exist yields an empty set rather than an exception.
        assertEquals(Set.of(), parser.findBeanUtilsTargets(dir.resolve("missing"), "UserDto"));
    }
}
