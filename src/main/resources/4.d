Dig down
Select a squirrel and press 5 again to make it dig straight down through the earth. Rock stops it. The others can fall through the hole.
#4 one more dig