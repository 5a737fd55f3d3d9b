/*
 * Stand-in for the voice-chat engine's native library: MainGameActivity loads it at class
 * initialisation, and nothing calls into it, so it is empty.
 */
int GCloudVoiceStandIn;
