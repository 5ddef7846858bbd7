/*
 * Parses education elements from JSON with the shared Gson instance and checks how the completion
 * fraction and the read state are derived from child keys, status lists and the title-complete
 * flag.
 */
package com.brivitra.patientengagement.education.models;

import static org.junit.Assert.assertEquals;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.education.enums.ReadStatus;

import org.junit.Test;

public class EducationElementTest {

    private static EducationElement parse(String json) {
        return GsonUtil.getGson().fromJson(json, EducationElement.class);
    }

    @Test
    public void readStateAndProgressFollowTheLatestStatusOfEachPoint() {
        // Three children share the deeper key form, and T1^B sits one level up and is left out of
        // the fraction. Points 1 and 3 end on the same status and point 2 ends on the other, so
        // each point's last entry decides it, not its first.
        EducationElement topic = parse("{\"ElementKey\":\"T1^A\",\"ChildEducationElements\":["
                + "{\"ElementKey\":\"T1^A^1\",\"StatusList\":[{\"Status\":\"1\"},{\"Status\":\"2\"}]},"
                + "{\"ElementKey\":\"T1^A^2\",\"StatusList\":[{\"Status\":\"2\"},{\"Status\":\"1\"}]},"
                + "{\"ElementKey\":\"T1^A^3\",\"StatusList\":[{\"Status\":\"2\"}]},"
                + "{\"ElementKey\":\"T1^B\",\"StatusList\":[{\"Status\":\"2\"}]}]}");
        // Only the points count, each by its last status: two of three are done
        assertEquals(2f / 3f, topic.getCompletionFraction(), 0.0001f);
        assertEquals(ReadStatus.Unread, topic.getReadState());

        // An element with no children must give exactly 0, so an empty child list cannot turn into
        // NaN.
        assertEquals(0f, parse("{\"ElementKey\":\"T1^C\"}").getCompletionFraction(), 0f);
        // The title-complete flag gives Done only on the top-level key T1. On T1^D it leaves the
        // state Unread, and the same top-level title with a status list present reads as Read.
        assertEquals(ReadStatus.Done, parse("{\"ElementKey\":\"T1\",\"IsTitleComplete\":true}").getReadState());
        assertEquals(ReadStatus.Unread, parse("{\"ElementKey\":\"T1^D\",\"IsTitleComplete\":true}").getReadState());
        assertEquals(ReadStatus.Read, parse("{\"ElementKey\":\"T1\",\"IsTitleComplete\":true,\"StatusList\":[{\"Status\":\"1\"}]}").getReadState());
    }
}
