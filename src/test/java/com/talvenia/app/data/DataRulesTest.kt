package com.talvenia.app.data

import com.talvenia.app.activity.ActivityRecorder
import com.talvenia.app.liveBackend
import com.talvenia.app.push.PushTokenRegistrar
import com.talvenia.app.signIn
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules and error paths that the data jobs rest on. */
class DataRulesTest {

    @Test
    fun conquestWithTooLittleXpIsRejectedWithCostAndXp() = runBlocking {
        signIn("elena@hexhold.test")
        val result = ConquerRepository().conquer("617536654941880319")
        // Elena's crew has 70 XP against a cost of 100, and the rejection carries the message, the
        // cost and the available XP, in that order.
        assertEquals(ConquerRepository.ConquerResult.Rejected("Not enough crew XP.", 100, 70), result)
    }

    @Test
    fun conquestCostGrowsBy50PerPriorConquest() {
        // A pure function with no backend: cost is 100 plus 50 per prior conquest, and negative
        // counts act as zero (-3 → 100, 0 → 100, 1 → 150, 2 → 200).
        assertEquals(listOf(100, 100, 150, 200), listOf(-3, 0, 1, 2).map { ConquerRepository.hexConquestCost(it) })
    }

    @Test
    fun aFullCrewTakesNoOneMore() = runBlocking {
        signIn("gabi@hexhold.test")
        // crew-wolves is seeded full, so the join is refused with that exact text.
        assertEquals(CrewRepository.JoinResult.Error("That crew is full."), SupabaseRoot.crewRepository.joinCrew("crew-wolves"))
    }

    @Test
    fun friendRequestErrors() = runBlocking {
        signIn("gabi@hexhold.test")
        val friends = FriendsRepository(SupabaseRoot.client!!)
        // "@elena" finds Elena: the leading @ is dropped and case is ignored, which is why plain
        // "Elena" then hits the existing request.
        assertEquals(FriendsRepository.MutationResult.Ok, friends.addByDisplayName("@elena"))
        assertEquals(FriendsRepository.MutationResult.Error("Already requested."), friends.addByDisplayName("Elena"))
        assertEquals(FriendsRepository.MutationResult.Error("Enter a display name."), friends.addByDisplayName("  "))
        assertEquals(FriendsRepository.MutationResult.Error("No user matches that display name."), friends.addByDisplayName("Nobody"))
        // "gabi" matches the signed-in user's own name.
        assertEquals(FriendsRepository.MutationResult.Error("You can't friend yourself."), friends.addByDisplayName("gabi"))
    }

    @Test
    fun declineAndUnfriendEndTheRow() = runBlocking {
        signIn("florin@hexhold.test")
        FriendsRepository(SupabaseRoot.client!!).addByDisplayName("Cristi")
        // Signing in again swaps SupabaseRoot's session, so the repository must be built after
        // this line to act as Cristi.
        signIn("cristi@hexhold.test")
        val friends = FriendsRepository(SupabaseRoot.client!!)
        assertTrue(friends.loadFriendships().any { it.otherUserId == "user-florin" && it.direction == FriendsRepository.Direction.Incoming })
        // Declining removes the row outright; it does not leave a rejected entry behind.
        friends.reject("user-florin")
        assertTrue(friends.loadFriendships().none { it.otherUserId == "user-florin" })
        friends.addByDisplayName("Florin")
        // After Cristi sends a new request, removing it ends that row as well.
        friends.remove("user-florin")
        assertTrue(friends.loadFriendships().none { it.otherUserId == "user-florin" })
    }

    @Test
    fun searchUsersLeavesOutOneself() = runBlocking {
        signIn("bogdan@hexhold.test")
        val friends = FriendsRepository(SupabaseRoot.client!!)
        // "bogdan" matches only the signed-in user, who is left out, so nothing comes back.
        assertEquals(emptyList<String>(), friends.searchUsers("bogdan").map { it.displayName })
        val names = friends.searchUsers("@A", 20).map { it.displayName }
        // "@A" works as a case-insensitive substring: "Dana" matches through its lowercase a's.
        // Bogdan also contains an "a" but is excluded as the caller.
        assertTrue("Ana" in names && "Dana" in names && "Bogdan" !in names)
        assertTrue(friends.searchUsers("   ").isEmpty())
    }

    @Test
    fun aBlankChatMessageIsRefused() = runBlocking {
        signIn("bogdan@hexhold.test")
        // A message of only spaces counts as empty.
        val result = LiveCrewMessagesRepository(SupabaseRoot.client!!).send("crew-hilltop", "   ")
        assertEquals(CrewMessagesRepository.SendResult.Error("Empty message."), result)
    }

    @Test
    fun aStepTotalThatDidNotGrowIsANoop() = runBlocking {
        signIn("newstepper@hexhold.test")
        // A new user's first total counts as growth, so it is not a no-op.
        assertFalse(StepXpRepository().syncSteps(1_000).noop!!)
        // 900 is below the 1,000 already synced, so the total stays 1,000 with 10 XP for it,
        // nothing new is credited, and the result is flagged as a no-op.
        assertEquals(StepXpRepository.SyncResult(true, 1_000, 10, 0, true), StepXpRepository().syncSteps(900))
    }

    @Test
    fun boostIsOffBelow3000StepsAndAfterSixHours() = runBlocking {
        signIn("bogdan@hexhold.test")
        // Bogdan's 2,000 steps fall below the 3,000 needed.
        assertEquals(BoostRepository.State.Off(2_000), BoostRepository().load())
        signIn("cristi@hexhold.test")
        // Cristi has enough steps, so per the test name the boost is off because its six hours
        // have passed.
        assertEquals(BoostRepository.State.Off(5_000), BoostRepository().load())
    }

    @Test
    fun aOnePointPathIsRefused() = runBlocking {
        signIn("bogdan@hexhold.test")
        // A single GPS sample is refused before anything is written.
        val session = ActivityRecorder.Session(ActivityRecorder.Mode.WALK, Instant.now(), listOf(ActivityRecorder.Sample(45.79, 24.12)))
        assertEquals(
            ActivitySessionRepository.SaveResult.Error("Path too short — need at least two GPS points."),
            ActivitySessionRepository().save(session, Instant.now()),
        )
    }

    @Test
    fun demoModeAnswersWithoutABackend() = runBlocking {
        // An empty URL and key leave SupabaseRoot without a client, so every repository falls back
        // to its offline answer.
        SupabaseRoot.setUp("", "")
        val session = ActivityRecorder.Session(ActivityRecorder.Mode.WALK, Instant.now(), emptyList())
        assertFalse(SupabaseRoot.isLive())
        assertNull(AuthRepository.fromRootOrNull())
        // The offline crew and claims repositories are singleton objects, so equality here is
        // identity.
        assertEquals(OfflineCrewRepository, SupabaseRoot.crewRepository)
        assertEquals(OfflineHexClaimsRepository, SupabaseRoot.hexClaimsRepository)
        assertTrue(SupabaseRoot.crewRepository.loadGeoCrews().isEmpty() && SupabaseRoot.hexClaimsRepository.load().isEmpty())
        assertTrue(SupabaseRoot.crewRepository.joinCrew("crew-hilltop") is CrewRepository.JoinResult.Error)
        assertTrue(OfflineCrewMessagesRepository.recent("crew-hilltop").isEmpty())
        assertTrue(OfflineCrewMessagesRepository.send("crew-hilltop", "hi") is CrewMessagesRepository.SendResult.Error)
        assertEquals(ActivitySessionRepository.SaveResult.Error("Supabase not configured."), ActivitySessionRepository().save(session, Instant.now()))
        assertEquals(ConquerRepository.PreviewResult.NoSession, ConquerRepository().previewForCell("1"))
        assertEquals(ConquerRepository.ConquerResult.Error("Not signed in."), ConquerRepository().conquer("1"))
        assertEquals(FirstSeenRepository.State.Unknown("offline"), FirstSeenRepository().load())
        assertEquals("Supabase not configured.", StepXpRepository().syncSteps(1).error)
        assertEquals("Supabase not configured.", SleepXpRepository().syncSleep(1).error)
        assertEquals("Supabase not configured.", WorkoutXpRepository().syncWorkout(1).error)
        assertNull(BoostRepository().load())
        assertNull(CrewXpRepository().load())
        assertTrue(HistoryRepository().load().isEmpty() && LeaderboardRepository().load().isEmpty())
        assertTrue(MyHexExpiriesRepository().load().isEmpty() && ActivitySessionRepository().loadRecent().isEmpty())
        assertEquals(0, UserContributionRepository().loadMine())
        // Registering a push token without a backend reports failure rather than throwing.
        assertFalse(PushTokenRegistrar.upsert("t"))
    }

    @Test
    fun withoutASessionNothingIsReadOrWrittenAsAUser() = runBlocking {
        // liveBackend builds a fresh client, so no session from an earlier signIn carries over.
        val client = liveBackend()
        assertEquals(ConquerRepository.PreviewResult.NoSession, ConquerRepository().previewForCell("1"))
        // Conquering the same cell as the jobs test fails without a session.
        assertTrue(ConquerRepository().conquer("617536654933491711") is ConquerRepository.ConquerResult.Error)
        assertEquals(FirstSeenRepository.State.Unknown("no session"), FirstSeenRepository().load())
        assertEquals(ActivitySessionRepository.SaveResult.Error("Sign in first."), ActivitySessionRepository().save(
            ActivityRecorder.Session(ActivityRecorder.Mode.WALK, Instant.now(), emptyList()), Instant.now(),
        ))
        // Each health sync reports failure when no user is signed in.
        assertFalse(StepXpRepository().syncSteps(100).ok)
        assertFalse(SleepXpRepository().syncSleep(100).ok)
        assertFalse(WorkoutXpRepository().syncWorkout(100).ok)
        assertNull(BoostRepository().load())
        assertNull(CrewXpRepository().load())
        assertTrue(HistoryRepository().load().isEmpty() && MyHexExpiriesRepository().load().isEmpty())
        assertEquals(0, UserContributionRepository().loadMine())
        // Crew joins, friend requests, friend lists and chat sends each check for a session first
        // and answer with their own wording.
        assertEquals(CrewRepository.JoinResult.Error("Not signed in."), LiveCrewRepository(client).joinCrew("crew-hilltop"))
        assertEquals(FriendsRepository.MutationResult.Error("Sign in first."), FriendsRepository(client).addByDisplayName("Ana"))
        assertTrue(FriendsRepository(client).loadFriendships().isEmpty())
        assertEquals(CrewMessagesRepository.SendResult.Error("Sign in to send messages."), LiveCrewMessagesRepository(client).send("crew-hilltop", "hi"))
        assertFalse(PushTokenRegistrar.upsert("t"))
        // The leaderboard is public.
        assertTrue(LeaderboardRepository().load().isNotEmpty())
    }
}
