package com.example.media.stubs

/** Movie API endpoints (issue 9). */
fun PortalStub.installMovies() {
}
