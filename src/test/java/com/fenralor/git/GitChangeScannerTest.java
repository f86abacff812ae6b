/*
 * Builds a throwaway git repository with GitRepo and commits two snapshots. It then checks which
 * class-file changes GitChangeScanner.scanChangedClasses reports between the two commits, and how
 * it pairs and types them.
 */
package com.fenralor.git;

import com.fenralor.GitRepo;
import com.fenralor.model.ChangedClassFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GitChangeScannerTest {

    @Test
    void pairsADeletionWithAnAdditionBesideItAndSkipsNonModelFiles(@TempDir Path dir) throws Exception {
        // The first snapshot has model-suffixed classes in folders a, b and m. It also has
        // UserHelper, whose name has no model suffix.
        GitRepo repo = new GitRepo(dir)
                .write("a/OldNameDto.java", "public class OldNameDto { private Long id; private String a; }")
                .write("a/PlainVo.java", "public class PlainVo { int x; }")
                .write("b/GoneDto.java", "public class GoneDto { String g; }")
                .write("m/OrderModel.java", "class Helper { } public class OrderModel { int n; }")
                .write("m/UserHelper.java", "public class UserHelper { int n; }");
        String oldSha = repo.commit();
        repo.delete("a/OldNameDto.java")
                .write("a/NewNameDto.java", "import x.Y;\n\npublic class NewNameDto {\n  Y y;\n  int[] q;\n}\n")
                .delete("a/PlainVo.java")
                .write("a/OtherEntity.java", "public class OtherEntity { java.util.Map<String, String> z; }")
                .delete("b/GoneDto.java")
                .write("c/ElsewhereDto.java", "public class ElsewhereDto { Object o; }")
                .write("m/OrderModel.java", "class Helper { } public class PurchaseModel { int n; }")
                .write("m/UserHelper.java", "public class UserHelper { long n; }");
        // commit returns the SHA of each snapshot, and these two SHAs bound the scan.
        String newSha = repo.commit();

        List<ChangedClassFile> changes = new GitChangeScanner(dir).scanChangedClasses(oldSha, newSha);
        // Each change is flattened to: status, new path, old-commit path, old class name, new
        // class name and type. OldNameDto deleted beside NewNameDto in a becomes one RENAMED
        // entry. OrderModel.java now declaring PurchaseModel is a RENAMED entry on the same path,
        // with the old name taken from the public class rather than Helper. PlainVo is not paired
        // with OtherEntity beside it, whose suffix type differs. GoneDto is not paired with
        // ElsewhereDto, which sits in another folder. Unpaired additions and the UserHelper edit
        // are not reported.
        assertEquals(List.of(
                        "RENAMED m/OrderModel.java<m/OrderModel.java OrderModel>PurchaseModel MODEL",
                        "RENAMED a/NewNameDto.java<a/OldNameDto.java OldNameDto>NewNameDto DTO",
                        "DELETED a/PlainVo.java<a/PlainVo.java null>PlainVo VO",
                        "DELETED b/GoneDto.java<b/GoneDto.java null>GoneDto DTO"),
                changes.stream().map(c -> c.getStatus() + " " + c.getRelativePath() + "<" + c.pathForOldCommit()
                        + " " + c.getOldClassName() + ">" + c.getClassName() + " " + c.getClassType()).toList());
    }
}
