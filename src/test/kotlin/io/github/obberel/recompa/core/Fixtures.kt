/*
 * Builders for small catalog values shared by the tests. release makes one Release whose asset is
 * always a.apk. fork wraps a release with an optional signer and reports. port builds an n64 Port
 * whose id equals its game and which needs arm64-v8a at SDK 26. votes builds a single
 * DeviceReport. Any field not passed keeps a neutral default.
 */
package io.github.obberel.recompa.core

import io.github.obberel.recompa.core.catalog.DeviceReport
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.catalog.Release
import io.github.obberel.recompa.core.catalog.ReleaseAsset
import io.github.obberel.recompa.core.catalog.Requirements

/** Small catalog values for the tests; only the fields a rule reads are given. */
fun release(tag: String = "v1", published: String? = null, sha256: String? = null) =
    Release(tag = tag, name = tag, publishedAt = published, asset = ReleaseAsset(name = "a.apk", url = "https://x/a.apk", sha256 = sha256))

/**
 * The default release() runs again on every call, so each fork gets its own v1 release; pass null
 * to get a fork with nothing released.
 */
fun fork(repo: String = "o/r", release: Release? = release(), signer: String? = null, reports: List<DeviceReport> = emptyList()) =
    Fork(repo = repo, assetPattern = "*.apk", release = release, signerSha256 = signer, reports = reports)

/**
 * id and name both default to game, so a test can name a port by its game alone and assertions can
 * read back game.
 */
fun port(
    game: String, name: String = game, sortName: String? = null, addedAt: String? = null, downloads: Long? = null,
    reports: List<DeviceReport> = emptyList(), forks: List<Fork> = listOf(fork()), genres: List<String> = emptyList(),
) = Port(
    id = game, name = name, game = game, sortName = sortName, originalPlatform = "n64", type = "port", forks = forks,
    requirements = Requirements(listOf("arm64-v8a"), 26), addedAt = addedAt, downloads = downloads, reports = reports, genres = genres,
)

/**
 * Counts default to zero and the device to "d", so a call names only the votes it needs.
 */
fun votes(great: Int = 0, playable: Int = 0, broken: Int = 0, device: String = "d") =
    DeviceReport(device = device, great = great, playable = playable, broken = broken)
